package guide

import databinding.MainBinding

// Posted once the views are laid out: centres the guide icon on the switch, the hand just below it.
class GuideHideRunnable(val binding: MainBinding) : Runnable {
    /**
     * Needs measured sizes. With a switch 200 wide and an icon 40 wide, icon x is switch.x + 80.
     * Run before layout, every offset is 0.
     */
    override fun run() {
        val switch = binding.connectSwitch
        binding.guideIcon.x = switch.x + (switch.width - binding.guideIcon.width) / 2f
        binding.guideIcon.y = switch.y + (switch.height - binding.guideIcon.height) / 2f
        binding.hand.x = switch.x + (switch.width - binding.hand.width) / 2f
        binding.hand.y = switch.y + switch.height
    }
}
