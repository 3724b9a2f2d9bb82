/*
 * Keeps undo and redo stacks of edit states, with the undo stack capped at the 40 most recent
 * entries. Each undo or redo pushes the supplied current state onto the opposite stack, and a new
 * checkpoint clears redo.
 */
package com.norrito.gallery.editor;

import java.util.ArrayDeque;

/** Bounded undo/redo history. */
public final class EditHistory {
    private final ArrayDeque<EditState> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * Null states are ignored; the oldest entries are dropped first when the cap is passed.
     */
    public void checkpoint(EditState state) { if (state == null) return; undo.addLast(state); while (undo.size() > 40) undo.removeFirst(); redo.clear(); }
    public EditState undo(EditState current) { if (undo.isEmpty()) return null; if (current != null) redo.addLast(current); return undo.removeLast(); }
    public EditState redo(EditState current) { if (redo.isEmpty()) return null; if (current != null) undo.addLast(current); return redo.removeLast(); }
    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }
}
