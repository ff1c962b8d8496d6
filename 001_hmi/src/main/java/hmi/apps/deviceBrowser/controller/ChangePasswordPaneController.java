/*
 * Dialog that sets a new password on the chosen devices. The bindings set up in initialize keep a
 * masked and an unmasked password field in step, hide the confirmation while the password is
 * shown, and enable OK only for a non-empty password that, when masked, matches its confirmation.
 * setStage, setLoadPanel and setEntries must be called before onOk. onOk sends the change to each
 * device whose fpc flag is set, collects the failures reported through callbacks, and shows either
 * an error listing them or a success message.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.Device;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.network.base.callback.AsyncCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ChangePasswordPaneController implements Initializable
{
	private Stage stage;
	private LoadPanel loadPanel;
	private List<Device> selectedDevices;

	@FXML
	private Button okButton;
	@FXML
	private PasswordField newPasswordField;
	@FXML
	private TextField newPasswordFieldUnmasked;
	@FXML
	private PasswordField confirmPasswordField;
	@FXML
	private CheckBox showPasswordCheckBox;
	@FXML
	private Label confirmPasswordLabel;

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		confirmPasswordField.disableProperty().bind(newPasswordField.textProperty().isEmpty());

		// True while the password is masked, meaning the checkbox is not selected.
		final BooleanBinding showPasswordBinding = Bindings.not(showPasswordCheckBox.selectedProperty());

		confirmPasswordField.visibleProperty().bind(showPasswordBinding);
		confirmPasswordLabel.visibleProperty().bind(showPasswordBinding);
		newPasswordField.visibleProperty().bind(showPasswordBinding);
		newPasswordFieldUnmasked.visibleProperty().bind(Bindings.not(showPasswordBinding));

		showPasswordCheckBox.selectedProperty().addListener((ov, oldValue, newValue) ->
		{
			if (newValue)
			{
				// Toggling copies the text into whichever field becomes visible, so the shown
				// value never goes stale.
				newPasswordFieldUnmasked.setText(newPasswordField.getText());
			} else
			{
				newPasswordField.setText(newPasswordFieldUnmasked.getText());
			}
		});
		// what is typed into the shown password is the new password
		newPasswordFieldUnmasked.textProperty().addListener((ov, oldValue, newValue) ->
		{
			if (showPasswordCheckBox.isSelected())
			{
				newPasswordField.setText(newValue);
			}
		});

		// A mismatch counts only while the password is masked, because the confirmation field is
		// hidden otherwise; for example, new "abc" with an empty confirmation disables OK when
		// masked but enables it when shown.
		final BooleanBinding passwordFieldBinding = Bindings.not(newPasswordField.textProperty().isEqualTo(confirmPasswordField.textProperty())).and(showPasswordBinding);
		okButton.disableProperty().bind(passwordFieldBinding.or(newPasswordField.textProperty().isEmpty()));
	}

	void setStage(Stage changePasswordStage)
	{
		this.stage = changePasswordStage;
	}

	void setLoadPanel(LoadPanel loadPanel)
	{
		this.loadPanel = loadPanel;
	}

	void setEntries(List<Device> selectedDevices)
	{
		this.selectedDevices = selectedDevices;
	}

	void focus()
	{
		newPasswordField.requestFocus();
	}

	@FXML
	private void onOk(ActionEvent event)
	{
		final List<Device> failedDevices = new ArrayList<>();

		loadPanel.start();

		// The dialog closes before sending, but the fields keep their text until resetInput runs
		// after the loop, so getText still returns the entered password.
		stage.close();

		// Only devices with fpc set to true are sent the change, and a success clears the flag;
		// the report below reads failedDevices after the loop, so it lists only failures reported
		// by then.
		selectedDevices.stream().filter(device -> device.fpcProperty().getValue()).forEachOrdered(device ->
		{
			final AsyncCallback callback = new AsyncCallback()
			{
				@Override
				public void onFailure(Exception e)
				{
					failedDevices.add(device);
				}

				@Override
				public void onSuccess(Object t)
				{
					device.fpcProperty().setValue(Boolean.FALSE);
				}
			};
			Utils.changePassword(device, newPasswordField.getText(), callback);
		});

		loadPanel.stop();

		resetInput();

		if (!failedDevices.isEmpty())
		{
			StringBuilder b = new StringBuilder();

			for (Iterator<Device> it = failedDevices.iterator(); it.hasNext();)
			{
				final Device failedDevice = it.next();
				// Each failed device adds a newline, then its preferred address and system name in
				// parentheses, plus one more newline when another device follows; this leaves a
				// blank line between entries.
				b.append('\n').append(Utils.getPreferredAddress(failedDevice)).append(" (").append(failedDevice.getSysName().get()).append(')');

				if (it.hasNext())
				{
					b.append('\n');
				}
			}

			AlertUtils.showAlert(Alert.AlertType.ERROR,
					LocalizationUtils.getString("global.string.error"),
					LocalizationUtils.getFormattedString("errorText.passwordChangeFailed", b.toString()));
		} else
		{
			AlertUtils.showAlert(Alert.AlertType.INFORMATION,
					LocalizationUtils.getString("global.string.information"),
					LocalizationUtils.getString("pwChange.successful.text"));
		}
	}

	private void resetInput()
	{
		newPasswordField.clear();
		newPasswordFieldUnmasked.clear();
		confirmPasswordField.clear();
		// Clearing the checkbox also fires its listener, which copies the already cleared unmasked
		// text back into the masked field.
		showPasswordCheckBox.selectedProperty().setValue(false);
	}

	@FXML
	private void onCancel(ActionEvent event)
	{
		resetInput();
		stage.close();
	}
}
