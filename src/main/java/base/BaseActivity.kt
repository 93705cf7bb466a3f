package base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.viewbinding.ViewBinding

// flag is true on the Failed and Success screens; nothing reads it.
abstract class BaseActivity<VB : ViewBinding>(val flag: Boolean = false) : ComponentActivity() {

    /**
     * Keeps Java callers on binding() instead of getBinding().
     */
    @get:JvmName("binding")
    lateinit var binding: VB

    abstract fun createBinding(): VB

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding exists before setContentView and init(), so init() may use every view.
        binding = createBinding()
        setContentView(binding.root)
        init()
    }
}
