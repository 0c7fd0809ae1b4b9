/**
 * Runs the vCard import off the UI thread, then turns the result list into a confirmation with
 * Back and Exit.
 */
final class ContactThread extends Thread
{
  private final ContactScreen controller;
  
  ContactThread( ContactScreen controller )
  {
    this.controller = controller;
  }

  public final void run() {
    super.run();
    // The list is reset only after the import returns, so the confirmation never appears before
    // the contact is added, nor after an import that failed and showed its error.
    if (!this.controller.importVcard(this.controller.uri)) {
      return;
    }
    this.controller.form.deleteAll();
    this.controller.form.setTitle(Strings.getString("STR_DLG_CONTACT_ADDED"));
    this.controller.form.append(Strings.getString("STR_DLG_CONTACT_AVAILABLE"));
    this.controller.form.addCommand(this.controller.midlet.backCommand);
    this.controller.form.addCommand(this.controller.midlet.exitCommand);
  }
}
