// Stand-in for the platform's undo model (andel.undo): holds only what src/main calls.
package andel.undo

/** The getter of [position] as a plain function (the form the decompiled callers use). */
fun getPosition(ref: GlobalUndoLogRef): Long = ref.value
