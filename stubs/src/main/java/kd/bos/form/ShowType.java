/* Stand-in of the platform host: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, InContainer
}
