/*
 * Lists the web interface jars cached in the "cache" folder under the working directory, pairs
 * each main jar with a matching START jar, and shows the pairs in a table along with the total
 * size on disk. walkCacheFolder rebuilds the table and size label from the folder, and each delete
 * action calls it again to refresh the view. initialize must run before walkCacheFolder because it
 * binds tableData to the table's item list. CacheEntry turns a main jar's file name into device
 * and software columns through a parser class loaded by reflection. setStage must be called before
 * close can work.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.model.Version;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.utils.LocalizationUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class CachedDevicesController implements Initializable
{
	@FXML
	private TableView tableView;
	@FXML
	private TableColumn deviceColumn;
	@FXML
	private TableColumn softwareColumn;
	@FXML
	private Button deleteSelectedButton;
	@FXML
	private ImageView deleteSelectedImage;
	@FXML
	private Button deleteAllButton;
	@FXML
	private Label cacheSizeLabel;
	private Stage stage;

	/**
	 * Byte total of the main jars plus their matched start jars; findStartJar adds to it as well,
	 * which is why walkCacheFolder resets it before listing.
	 */
	private long cacheSize = 0;
	private ObservableList<CacheEntry> tableData;

	private static final String USER_DIR = System.getProperty("user.dir");
	private static final String WEBIF_CACHE_DIR = "cache";
	private static final long MEGABYTE = 1024L * 1024L;

	/**
	 * The two filters split jar files by name: a name starting with START is a start jar, and any
	 * other name ending in "jar" is a main jar.
	 */
	private static final FileFilter MAIN_JAR_FILE_FILTER = file -> file.getName().endsWith("jar") && !file.getName().startsWith("START");
	private static final FileFilter START_JAR_FILE_FILTER = file -> file.getName().endsWith("jar") && file.getName().startsWith("START");

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		tableData = tableView.getItems();

		deviceColumn.setCellValueFactory(new PropertyValueFactory<CacheEntry, String>("deviceName"));
		softwareColumn.setCellValueFactory(new PropertyValueFactory<CacheEntry, String>("softwareVersion"));
		tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		tableView.setPlaceholder(new Label("-"));
		deleteSelectedImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE32_DELETE", "/icon/32x32/delete2.png")));
	}

	@FXML
	private void close(ActionEvent event)
	{
		stage.close();
	}

	@FXML
	private void deleteSelected(ActionEvent event)
	{
		// Files are deleted while the loop runs, but the table is rebuilt only after it, so the
		// selection list does not change during the loop; one alert is shown for each entry that
		// fails.
		for (final Iterator<CacheEntry> it = tableView.getSelectionModel().getSelectedItems().iterator(); it.hasNext();)
		{
			CacheEntry entry = it.next();

			if (!entry.delete())
			{
				AlertUtils.showAlert(Alert.AlertType.ERROR,
						LocalizationUtils.getString("global.string.error"),
						LocalizationUtils.getString("errorText.cannotDeleteCacheEntry") + " " + entry.getDeviceName() + " " + entry.getSoftwareVersion());
			}
		}

		walkCacheFolder();
	}

	@FXML
	private void deleteAll(ActionEvent event)
	{
		// Selecting every row and reusing deleteSelected gives the same error alerts and the same
		// refresh as a manual selection.
		tableView.getSelectionModel().selectAll();
		deleteSelected(event);
	}

	protected final void walkCacheFolder()
	{
		tableData.clear();

		cacheSize = 0;
		File cacheDir = new File(USER_DIR, WEBIF_CACHE_DIR);

		if (cacheDir.exists())
		{
			for (File file : cacheDir.listFiles(MAIN_JAR_FILE_FILTER))
			{
				cacheSize += file.length();

				// The text before the first underscore is the key for the start jar: for
				// "ABC_1.0.jar" the key is "ABC", which matches any START jar whose name contains
				// "ABC".
				tableData.add(new CacheEntry(file, findStartJar(file.getName().substring(0, file.getName().indexOf("_")))));
			}
		}

		// For example, 3,145,728 bytes / 1,048,576 gives 3.0, shown as "3.0 MB"; the grouping
		// separator follows the default locale.
		final double size = (double) cacheSize / MEGABYTE;

		cacheSizeLabel.setText(new DecimalFormat("#,##0.0").format(size) + " MB");

		calculatePrefColumnSize();

		// Run later so that focusing, selecting and scrolling to the first row happen after the
		// current event is handled.
		Platform.runLater(() ->
		{

			tableView.requestFocus();
			tableView.getSelectionModel().select(0);
			tableView.scrollTo(0);
		});
	}

	private File findStartJar(String name)
	{
		File cacheDir = new File(USER_DIR, WEBIF_CACHE_DIR);

		for (File startJarFile : cacheDir.listFiles(START_JAR_FILE_FILTER))
		{
			if (startJarFile.getName().contains(name))
			{
				// The first start jar in listing order that contains the key wins, and only its
				// size is counted; null means no start jar was found, and CacheEntry.delete skips
				// it.
				cacheSize += startJarFile.length();
				return startJarFile;
			}
		}

		return null;
	}

	private void calculatePrefColumnSize()
	{
		double maxSize = 0;

		for (CacheEntry e : tableData)
		{
			Text text = new Text(e.getDeviceName());
			// Snapshotting the node applies CSS and layout, so its layout bounds give the rendered
			// text width; 10 pixels of padding are added, and an empty table sets the width to 0.
			text.snapshot(null, null);
			maxSize = Math.max(maxSize, text.getLayoutBounds().getWidth() + 10);
		}

		deviceColumn.setPrefWidth(maxSize);
	}

	public void setStage(Stage stage)
	{
		this.stage = stage;
	}

	public static class CacheEntry
	{
		private final File mainJar;
		private final File startJar;
		private final SimpleStringProperty deviceName;
		private final SimpleStringProperty softwareVersion;

		public CacheEntry(File mainJar, File startJar)
		{
			this.mainJar = mainJar;
			this.startJar = startJar;

			Version version = null;

			try
			{
				// The parser class name comes from the company defaults, and the class must
				// provide a static createFromFileName(String) that returns a Version; any
				// reflective failure is ignored and the file name is used for both columns.
				Class versionClass = Class.forName(AbstractCompanyDefaults.getString("DEVICE_BROWSER_DEVICE_SOFTWARE_VERSION_PARSER"));

				Method method = versionClass.getMethod("createFromFileName", String.class);
				version = (Version) method.invoke(null, mainJar.getName());
			} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
			}

			if (version == null)
			{
				deviceName = new SimpleStringProperty(mainJar.getName());
				softwareVersion = new SimpleStringProperty(mainJar.getName());
			} else
			{
				deviceName = new SimpleStringProperty(version.getDeviceName());
				softwareVersion = new SimpleStringProperty(version.getSoftware());
			}
		}

		public boolean delete()
		{
			// Both files are always attempted because &= does not short-circuit; the result is
			// true only if every attempted delete succeeded.
			boolean deleted = mainJar.delete();

			if (startJar != null)
			{
				deleted &= startJar.delete();
			}

			return deleted;
		}

		public String getDeviceName()
		{
			return deviceName.get();
		}

		public String getSoftwareVersion()
		{
			return softwareVersion.get();
		}
	}
}
