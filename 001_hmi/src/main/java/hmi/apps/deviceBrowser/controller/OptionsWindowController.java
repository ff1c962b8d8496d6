/*
 * Options dialog for window behaviour, preferred address type and whether the discovery tab is
 * visible. setStage must be called first, because it puts the radio buttons into their toggle
 * groups and publishes the static PREFERRED_ADDRESSTYPE supplier that other code can read. The
 * setters then preselect the current values, and the getters read the user's choices back.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.utils.Utils;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class OptionsWindowController implements Initializable
{
	public static enum PreferedAddress
	{
		IPv4, IPv6
	}

	@FXML
	private RadioButton orgButton;
	@FXML
	private RadioButton minimizeButton;
	@FXML
	private RadioButton ipv4Button;
	@FXML
	private RadioButton ipv6Button;
	@FXML
	private CheckBox discoveryTabCheckBox;
	@FXML
	private VBox ipv6Box;

	private final ToggleGroup windowBehaviourToggleGroup = new ToggleGroup();
	private final ToggleGroup addressToggleGroup = new ToggleGroup();

	private Stage stage;

	/**
	 * Stays null until setStage runs; after that it reads the live radio state and returns IPv6
	 * whenever the IPv4 button is not selected, including when neither button is.
	 */
	public static Supplier<PreferedAddress> PREFERRED_ADDRESSTYPE = null;

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		ipv6Box.setVisible(Utils.DEVICE_BROWSER_IP_V6_SUPPORT());
	}

	void setStage(Stage stage)
	{
		this.stage = stage;

		orgButton.setToggleGroup(windowBehaviourToggleGroup);
		minimizeButton.setToggleGroup(windowBehaviourToggleGroup);

		ipv4Button.setToggleGroup(addressToggleGroup);
		ipv6Button.setToggleGroup(addressToggleGroup);

		PREFERRED_ADDRESSTYPE = () ->
		{
			return ipv4Button.isSelected() ? PreferedAddress.IPv4 : PreferedAddress.IPv6;
		};
	}

	void setMinimize(boolean minimize)
	{
		if (minimize)
		{
			windowBehaviourToggleGroup.selectToggle(minimizeButton);
		} else
		{
			windowBehaviourToggleGroup.selectToggle(orgButton);
		}
	}

	public boolean isMinimize()
	{
		return minimizeButton.isSelected();
	}

	public boolean isDiscoveryTabVisible()
	{
		return discoveryTabCheckBox.isSelected();
	}

	public void setPreferedAddress(PreferedAddress preferedAddress)
	{
		// Any value other than IPv4 selects IPv6, and a null argument throws NullPointerException.
		if (preferedAddress.equals(PreferedAddress.IPv4))
		{
			addressToggleGroup.selectToggle(ipv4Button);
		} else
		{
			addressToggleGroup.selectToggle(ipv6Button);
		}
	}

	public void setDiscoveryTabVisible(boolean visible)
	{
		discoveryTabCheckBox.setSelected(visible);
	}

	@FXML
	private void close(ActionEvent event)
	{
		stage.close();
	}
}
