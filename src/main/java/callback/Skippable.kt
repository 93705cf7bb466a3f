/*
 * Lets a screen be told to end its running animation early.
 */
package callback

interface Skippable {
    fun skipAnimation()
}
