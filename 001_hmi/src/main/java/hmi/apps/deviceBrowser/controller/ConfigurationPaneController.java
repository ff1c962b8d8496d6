/*
 * Edits the IPv4 address, netmask, gateway and system name of one device and writes the changes
 * through that device's HiDiscovery service. setEntry fills the fields and stores the device and
 * its uuid, and must be called, along with setStage and setLoadPanel, before onOk. onOk validates
 * the input and builds a HiDiscoveryDevice that carries only the changed values. It sends the
 * device asynchronously, then on the FX thread reports the result, updates the model on success
 * and completes the future handed out by finish.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.Device;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.HiDiscoveryV2Exception;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ConfigurationPaneController implements Initializable
{

	private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

	private Stage stage;
	@FXML
	private TextField macAddressField;
	@FXML
	private TextField ipv6AddressField;
	@FXML
	private TextField nameField;
	@FXML
	private TextField ipAddressField;
	private OctetString uuid;
	@FXML
	private TextField netmaskField;
	@FXML
	private TextField gatewayField;
	private HiDiscoveryService service;
	private LoadPanel loadPanel;
	private Device selectedDevice;
	private CompletableFuture<Void> finished;

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		ipv6AddressField.setVisible(Utils.DEVICE_BROWSER_IP_V6_SUPPORT());
	}

	@FXML
	private void onOk(ActionEvent event) throws HiDiscoveryV2Exception
	{
		try
		{
			if (validateParameter())
			{
				stage.close();
				loadPanel.start();

				// set returns a future; thenAccept runs when it completes, and runLater moves the
				// UI work onto the FX thread.
				final CompletableFuture<Boolean> setter = selectedDevice.getService().set(buildHidiscoveryDevice());

				setter.thenAccept(t -> Platform.runLater(() ->
				{
					try
					{
						loadPanel.stop();

						// A false result means the outcome is unknown, so the local model is left
						// unchanged.
						if (!t)
						{
							AlertUtils.showAlert(Alert.AlertType.INFORMATION,
									LocalizationUtils.getString("global.string.information"),
									LocalizationUtils.getString("parameter.changed.unknown"));
						} else
						{
							AlertUtils.showAlert(Alert.AlertType.INFORMATION,
									LocalizationUtils.getString("global.string.information"),
									LocalizationUtils.getString("parameter.changed.success"));

							selectedDevice.setIpAddress(ipAddressField.getText());
							selectedDevice.setGatewayAddress(gatewayField.getText());
							selectedDevice.setSubnet(netmaskField.getText());
							selectedDevice.setSysName(nameField.getText());
						}
					} finally
					{
						// complete future independently of success
						if (finished != null)
						{
							finished.complete(null);
						}
					}
				}));

				// Cancelling from the load panel cancels the pending set future.
				loadPanel.setListener(() -> setter.cancel(true));
			} else
			{
				AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), LocalizationUtils.getFormattedString("errorText.invalidParamter"));
			}
		} catch (UnknownHostException e)
		{
		}
	}

	private boolean validateParameter()
	{
		// All three fields must parse as host addresses, and the netmask must also be accepted by
		// getSuffixFromNetmask; any exception from that call makes the input invalid.
		boolean valid = InetAddressUtils.isValidHostAddress(ipAddressField.getText())
				&& InetAddressUtils.isValidHostAddress(gatewayField.getText())
				&& InetAddressUtils.isValidHostAddress(netmaskField.getText());

		if (valid)
		{
			try
			{
				InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(netmaskField.getText()));
			} catch (IllegalArgumentException | UnknownHostException e)
			{
				valid = false;
			}
		}

		return valid;
	}

	private HiDiscoveryDevice buildHidiscoveryDevice() throws HiDiscoveryV2Exception, UnknownHostException
	{
		HiDiscoveryDevice d = new HiDiscoveryDevice();
		d.setUuid(uuid);

		// A change to the address, gateway or prefix also sets the configuration protocol to
		// PROTOCOL_NONE. For example, if only the gateway changed, the device carries the uuid,
		// the gateway and that protocol, and no name.
		boolean addressParameterChanged = false;

		if (!selectedDevice.getIpAddress().getValue().equals(ipAddressField.getText()))
		{
			d.setIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
			d.setIpAddress(convertToOctetStringAddress(ipAddressField.getText()));
			addressParameterChanged = true;
		}

		if (!selectedDevice.getGatewayAddress().getValue().equals(gatewayField.getText()))
		{
			d.setGwIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
			d.setGwIpAddress(convertToOctetStringAddress(gatewayField.getText()));
			addressParameterChanged = true;
		}

		if (!selectedDevice.getSubnet().getValue().equals(netmaskField.getText()))
		{
			d.setIpAddressPrefixLength(Gauge.valueOf(InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(netmaskField.getText()))));
			addressParameterChanged = true;
		}

		if (addressParameterChanged)
		{
			d.setNetworkConfigurationProtocol(HiDiscoveryDevice.PROTOCOL_NONE);
		}

		if (!selectedDevice.getSysName().getValue().equals(nameField.getText()))
		{
			d.setSysName(OctetString.valueOf(nameField.getText()));
		}

		return d;
	}

	private static OctetString convertToOctetStringAddress(String ipAddress) throws UnknownHostException
	{
		return new OctetString(InetAddress.getByName(ipAddress).getAddress());
	}

	@FXML
	private void onCancel(ActionEvent event)
	{
		stage.close();
	}

	void setStage(Stage stage)
	{
		this.stage = stage;
	}

	void setEntry(Device selectedDevice)
	{
		this.selectedDevice = selectedDevice;
		// The MAC is shown formatted, and the IPv6 field is filled even though initialize may hide
		// it.
		macAddressField.setText(new MacAddress(selectedDevice.getMacAddress().get()).toFormattedString());
		nameField.setText(selectedDevice.getSysName().get());
		ipAddressField.setText(selectedDevice.getIpAddress().get());
		netmaskField.setText(selectedDevice.getSubnet().get());
		gatewayField.setText(selectedDevice.getGatewayAddress().get());
		ipv6AddressField.setText(selectedDevice.getIPv6Address().get());
		this.uuid = selectedDevice.getUuid();
	}

	void setNetworkService(HiDiscoveryService service)
	{
		this.service = service;
	}

	void setLoadPanel(LoadPanel loadPanel)
	{
		this.loadPanel = loadPanel;
	}

	CompletableFuture<Void> finish()
	{
		// Each call replaces the future, so only the one from the latest call is completed by
		// onOk.
		finished = new CompletableFuture<>();
		return finished;
	}
}
