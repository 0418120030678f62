/* Stand-in of the platform host: a grid control; its entry state holds the focused and the selected rows. */
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    public static class EntryState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }
    }
}
