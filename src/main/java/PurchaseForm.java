/*
 * Shows a purchase dialog on one form that is rebuilt for each step. The state field records the
 * step: 0 picks a country, 1 confirms, 2 validates a payment, and 3 offers SMS. Prices and country
 * codes come from static arrays in PurchaseService, looked up by the selected choice index.
 * Choosing a country writes that index back to PurchaseService.countryIndex. The same static
 * commands are removed and re-added as the step changes.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

class PurchaseForm extends Form implements ItemStateListener {
  private StringItem messageItem;
  private StringItem summaryItem = new StringItem("", "");
  private StringItem priceItem;
  public ChoiceGroup countryChoice = new ChoiceGroup("Country", Choice.POPUP);

  public static final Command
    exitCommand = new Command("Exit", Command.BACK, 2),
    buyCommand = new Command("Buy", Command.OK, 2),
    noCommand = new Command("No", Command.BACK, 2),
    yesCommand = new Command("Yes", Command.OK, 2),
    backCommand = new Command("Back", Command.BACK, 2);

  /**
   * Step values are 0 for selection, 1 for confirmation, 2 for validation and 3 for the SMS offer,
   * each set by the matching show method.
   */
  public int state = 0;

  public PurchaseForm() {
    super("Purchase");
    state = 0;

    try {
      messageItem = new StringItem("", "Select your current location and click on Buy.");
      priceItem = new StringItem("Price: ", "");

      this.append(messageItem);
      this.append(countryChoice);
      this.append(priceItem);

      this.addCommand(exitCommand);
      this.addCommand(buyCommand);
    } catch (Exception exception) {
    }
  }

  public void setCountries(StringBuffer countries[]) {
    // An empty array keeps the existing choices and price unchanged.
    if (countries.length <= 0) {
      return;
    }

    countryChoice.deleteAll();

    int countryId;
    for (countryId = 0; countryId < countries.length; countryId++) {
      countryChoice.append(countries[countryId].toString(), null);
    }

    // Shows the first price, which matches the first entry a popup starts on after the list is
    // rebuilt.
    priceItem.setText(PurchaseService.prices[0].toString());
  }

  public void showConfirmation() {
    state = 1;
    this.deleteAll();
    // All five commands are cleared first so that only No and Yes remain on this screen.
    clearCommands();
    messageItem.setText("Are you sure?\n");
    // The country comes from PurchaseService.countryIndex, which itemStateChanged keeps equal to
    // the selected choice.
    summaryItem.setText("Country: " + PurchaseService.countryCodes[PurchaseService.countryIndex].toString());
    priceItem.setText(PurchaseService.prices[countryChoice.getSelectedIndex()].toString());
    this.addCommand(noCommand);
    this.addCommand(yesCommand);
    this.append(messageItem);
    this.append(summaryItem);
    this.append(priceItem);
  }

  public void showValidation(int referenceNumber) {
    state = 2;
    this.deleteAll();
    messageItem.setText("Validate payment to unlock the game?\n(" + referenceNumber + ")");
    this.append(messageItem);
    clearCommands();
    this.addCommand(noCommand);
    this.addCommand(yesCommand);
  }

  // Offers SMS purchase when the wireless messaging API is present.
  public void showSmsOption(String referenceNumber) {
    state = 3;
    this.deleteAll();
    clearCommands();

    try {
      // Only the presence of the messaging class is tested, and the exception decides which text
      // and commands appear.
      Class.forName("javax.wireless.messaging.Message");
      messageItem.setText("Unlock the complete game via SMS now?\n");
      this.addCommand(noCommand);
      this.addCommand(yesCommand);
    } catch (ClassNotFoundException e) {
      messageItem.setText("See " + referenceNumber + " for purchase details.");
      this.addCommand(backCommand);
    }

    this.append(messageItem);
  }

  /**
   * Removing a command that is not on the form has no effect, so this works from any step.
   */
  private void clearCommands() {
    this.removeCommand(exitCommand);
    this.removeCommand(backCommand);
    this.removeCommand(buyCommand);
    this.removeCommand(noCommand);
    this.removeCommand(yesCommand);
  }

  public void itemStateChanged(Item item) {
    if (item == countryChoice) {
      priceItem.setText(PurchaseService.prices[countryChoice.getSelectedIndex()].toString());
      // Stored so that showConfirmation can read the chosen country code.
      PurchaseService.countryIndex = countryChoice.getSelectedIndex();
    }
  }
}
