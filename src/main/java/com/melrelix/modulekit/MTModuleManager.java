/*
 * Finds Bluetooth LE modules by scanning, connects to them over GATT, and routes their writes,
 * notifications and connection changes to per-module callbacks and one shared listener. Scan
 * results are merged by MAC address on the handler's thread and pushed to the scan callback once a
 * second until stopScan. A connect goes through link up, then service discovery, then setup of
 * either a service listed in Constants.PRIVATE_UUIDS or a generic notify/write pair; only a
 * finished setup marks the module connected. After setup the system info characteristics are read,
 * and their values fill the module's info map and set the shared firmware version and transport
 * type. One instance serves the whole process, so every map and the serviceType field are shared
 * by all modules.
 */
package com.melrelix.modulekit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.melrelix.modulekit.scan.LeScanner;
import com.melrelix.modulekit.scan.LegacyScanner;
import com.melrelix.modulekit.scan.ScanCallback;
import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.base.GattCallback;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;
import com.melrelix.modulekit.enums.TRANSMIT;
import com.melrelix.modulekit.enums.Version;
import com.melrelix.modulekit.interfaces.HandshakeCallback;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.melrelix.modulekit.utils.LogUtils;
import com.melrelix.modulekit.utils.Tools;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MTModuleManager {
	private static MTModuleManager instance;
	private Context appContext;
	/**
	 * Scanned modules in the order they were first seen; this list object itself is handed to the
	 * scan callback every second, not a copy.
	 */
	private LinkedList<MTModule> scannedModules;
	/**
	 * Index over scannedModules by MAC address, used to merge repeated advertisements of one
	 * device into one MTModule; every method that clears one list also clears this map.
	 */
	private HashMap<String, MTModule> modulesByAddress;
	/**
	 * Modules from connect until disconnect or failure, keyed by MAC; the GATT callbacks find
	 * their module here, so a module removed from this map gets no more data, write or status
	 * reports.
	 */
	private HashMap<String, MTModule> connectingModules;
	/**
	 * Per-address progress: stateConnecting on connect, stateConnected once a service is set up;
	 * handleLinkEnded reads it to tell a lost link from a failed connect. Entries are removed on
	 * disconnect or failure.
	 */
	private HashMap<String, Integer> connectionStates;
	private ModuleChangeConnection moduleChangeListener;
	private Handler handler;
	private ScanMTModuleCallback scanCallback;
	/**
	 * Transport type of the most recent setup, held once for the manager rather than per module:
	 * setup and system info reads overwrite it, and handleConnected copies it into the module.
	 */
	private ServiceEnum serviceType;
	private Version firmwareVersion;
	private Runnable reportRunnable;
	private boolean scanning;
	private int stateIdle;
	private int stateConnecting;
	private int stateConnected;
	private int stateCode3;
	private int stateCode4;
	private int stateCode5;
	private int stateCode6;
	private int stateDisconnected;
	private int stateConnectFailed;
	private ScanCallback scanResultCallback;
	private GattCallback gattCallback;

	/**
	 * Double-checked creation keeps one manager per process; the context given on any call after
	 * the first is ignored.
	 */
	public static MTModuleManager getInstance(Context context) {
		if (instance == null) {
			synchronized (MTModuleManager.class) {
				if (instance == null) {
					instance = new MTModuleManager(context);
				}
			}
		}

		return instance;
	}

	private MTModuleManager(Context context) {
		this.scannedModules = new LinkedList<>();
		this.modulesByAddress = new HashMap<>();
		this.connectingModules = new HashMap<>();
		this.connectionStates = new HashMap<>();
		this.handler = new Handler();
		this.serviceType = ServiceEnum.UnSopport;
		this.firmwareVersion = Version.UNDEFIND;
		// Reports the current scan list and reschedules itself 1000 ms later, so reports repeat
		// each second until stopScan removes it.
		this.reportRunnable = new Runnable() {
			public void run() {
				if (MTModuleManager.this.scanCallback != null) {
					MTModuleManager.this.scanCallback.onScannedMTModule(MTModuleManager.this.scannedModules);
				}

				MTModuleManager.this.handler.postDelayed(MTModuleManager.this.reportRunnable, 1000L);
			}
		};
		this.scanning = false;
		this.stateIdle = 0;
		this.stateConnecting = 1;
		this.stateConnected = 2;
		this.stateCode3 = 3;
		this.stateCode4 = 4;
		this.stateCode5 = 5;
		this.stateCode6 = 6;
		this.stateDisconnected = -1;
		this.stateConnectFailed = -2;
		// Advertisements from either scanner land here and are handed on to onDeviceScanned.
		this.scanResultCallback = new ScanCallback() {
			@Override
			public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
				MTModuleManager.this.onDeviceScanned(device, rssi, scanRecord);
			}
		};
		// One callback is shared by all connections; each handler finds its module by the device
		// address of the BluetoothGatt it receives.
		this.gattCallback = new GattCallback() {
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				// Only successful reads are parsed; a failed read leaves the module's system info
				// without that entry.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					MTModuleManager.this.readSystemInfo(gatt, characteristic);
				}

			}

			@Override
			public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
				// Setup runs on the handler's thread, the same one that merges scan results, and
				// setup's sleep blocks that thread.
				MTModuleManager.this.handler.post(new Runnable() {
					public void run() {
						Log.v("tag", "ServiceDiscovered");
						if (status == BluetoothGatt.GATT_SUCCESS) {
							// Reset so a value left from an earlier connection can't carry over;
							// whichever setup succeeds sets it again.
							MTModuleManager.this.serviceType = ServiceEnum.UnSopport;
							List<BluetoothGattService> services = gatt.getServices();
							boolean setuped = false;
							Iterator<BluetoothGattService> iterator = services.iterator();

							BluetoothGattService service;
							while(!setuped && iterator.hasNext()) {
								service = iterator.next();
								UUID serviceUuid = service.getUuid();

								// Each PRIVATE_UUIDS row holds the service UUID at index 0 and the
								// two characteristic UUIDs at 1 and 2, as setupPrivateService
								// reads them.
								for(int i = 0; i < Constants.PRIVATE_UUIDS.length; ++i) {
									UUID[] targetUuids = Constants.PRIVATE_UUIDS[i];
									if (targetUuids[0].equals(serviceUuid)) {
										// A service that matches the UUID list but lacks its
										// characteristics is skipped; the failure is reported
										// below only when no service can be set up.
										setuped = MTModuleManager.this.setupPrivateService(gatt, service, targetUuids);
										if (setuped) {
											// The outer loop ends too, so a later service can't
											// overwrite setuped.
											break;
										}
									}
								}
							}

							// Falls back to the first service, in discovery order, that holds
							// exactly two plain notify/write characteristics.
							if (!setuped) {
								iterator = services.iterator();

								while(iterator.hasNext()) {
									service = iterator.next();
									setuped = MTModuleManager.this.setupGenericService(gatt, service);
									if (setuped) {
										break;
									}
								}
							}

							// Neither kind of service was set up, so the connect is reported as
							// failed and the link is closed here.
							if (!setuped) {
								MTModuleManager.this.handleConnectFailed(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
								gatt.disconnect();
								gatt.close();
							}
						}

					}
				});
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				Log.e("char_tag", "CharacteristicWrite");
				// Modules with a handshake callback get write results there; the write callback is
				// used only when no handshake callback is set, and it receives a plain success
				// flag with no data.
				MTModule module = MTModuleManager.this.connectingModules.get(gatt.getDevice().getAddress());
				if (module != null) {
					HandshakeCallback hc = module.getHandshakeCallback();
					if (hc != null) {
						if (status == BluetoothGatt.GATT_SUCCESS) {
							hc.handshake(true);
						} else {
							hc.handshake(false);
						}
					} else {
						WriteCallback wc = module.getWriteCallback();
						if (wc != null) {
							if (status == BluetoothGatt.GATT_SUCCESS) {
								wc.write(true, null);
							} else {
								wc.write(false, null);
							}
						}
					}
				}

			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				Log.v("char_tag", "CharacteristicChanged");
				MTModule module = MTModuleManager.this.connectingModules.get(gatt.getDevice().getAddress());
				if (module != null) {
					// Passes the raw notified bytes on; notifications for an untracked address or
					// a module without a listener are dropped.
					MTModuleListener cc = module.getMTModuleListener();
					if (cc != null) {
						cc.didReceiveData(characteristic.getValue());
					}
				}

			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			}

			@Override
			public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			}

			@Override
			public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
				Log.e("conn state", "change:" + status + " " + newState);
				// A non-success status with any new state ends the link the same way as a normal
				// disconnect; handleLinkEnded decides which outcome is reported.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					switch (newState) {
						case BluetoothGatt.STATE_DISCONNECTED:
							LogUtils.log("STATE_DISCONNECTED");
							MTModuleManager.this.handleLinkEnded(gatt);
							return;
						case BluetoothGatt.STATE_CONNECTING:
						default:
							return;
						case BluetoothGatt.STATE_CONNECTED:
							LogUtils.log("STATE_STATE_CONNECTED");
							// Link up is not yet reported as connected; that happens in
							// onServicesDiscovered once a service is set up.
							gatt.discoverServices();
							return;
					}
				} else {
					LogUtils.log("STATE_CONNECTFAILED");
					MTModuleManager.this.handleLinkEnded(gatt);
				}
			}
		};
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Merging is posted to the handler, the thread that also runs the one-second report.
	 */
	private void onDeviceScanned(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		this.handler.post(new Runnable() {
			public void run() {
				String address = device.getAddress();
				Log.v("tag", device.getAddress());
				// A first sighting builds the module with name, signal and manufacturer data; a
				// missing or empty name becomes "N/A".
				if (!MTModuleManager.this.modulesByAddress.containsKey(address)) {
					MTModule module = new MTModule();
					module.setRssi(rssi);
					module.setMacAddress(address);
					String name = device.getName();
					if (name != null && !"".equals(name)) {
						module.setName(name);
					} else {
						module.setName("N/A");
					}

					module.setUpdateTime(System.currentTimeMillis());
					// decodeAdvData returns the manufacturer data as a hex string, which is turned
					// back into bytes for the module.
					JSONObject obj = Tools.decodeAdvData(scanRecord);
					String maData = obj.optString("manufacturerData");
					byte[] rawMaData = Tools.hexStringToByte(maData);
					module.setManufacturerData(rawMaData);
					MTModuleManager.this.scannedModules.add(module);
					MTModuleManager.this.modulesByAddress.put(address, module);
				} else {
					// Later sightings refresh only signal and time; name and manufacturer data
					// stay as first seen.
					MTModule module = MTModuleManager.this.modulesByAddress.get(address);
					module.setRssi(rssi);
					module.setUpdateTime(System.currentTimeMillis());
				}

			}
		});
	}

	/**
	 * Sorts a successful system info read by characteristic UUID into the module's info map; when
	 * the module is no longer tracked the value is still processed, but only the manager's shared
	 * fields change.
	 */
	private void readSystemInfo(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
		MTModule module = this.connectingModules.get(gatt.getDevice().getAddress());
		if (ch.getUuid().equals(Constants.MANUFACTURER_CHARACTER_UUID)) {
			String manufacturer = ch.getStringValue(0);
			if (module != null) {
				module.getSystemInfos().put(Constants.MANUFACTURER, manufacturer);
			}

			// A manufacturer string without the expected text ends the connection: the module is
			// reported disconnected through handleDisconnect and the GATT link is closed.
			if (!manufacturer.contains("Example Labs")) {
				this.handleDisconnect(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
				gatt.disconnect();
				gatt.close();
			}
		} else if (ch.getUuid().equals(Constants.MODLENUMBER_CHARACTER_UUID)) {
			if (module == null) {
				return;
			}

			module.getSystemInfos().put(Constants.MODLENUMBER, ch.getStringValue(0));
		} else if (ch.getUuid().equals(Constants.SERIALNUMBER_CHARACTER_UUID)) {
			String mac = ch.getStringValue(0);
			if (module != null) {
				// The last character of the read value is dropped; for example "A1B2C3X" is stored
				// as "A1B2C3".
				module.getSystemInfos().put(Constants.SERIALNUMBER, mac.substring(0, mac.length() - 1));
			}
		} else if (ch.getUuid().equals(Constants.HARDWARE_CHARACTER_UUID)) {
			if (module == null) {
				return;
			}

			module.getSystemInfos().put(Constants.HARDWARE_VERSION, ch.getStringValue(0));
		} else if (ch.getUuid().equals(Constants.FIRMWARE_CHARACTER_UUID)) {
			String data = ch.getStringValue(0);
			if (module != null) {
				module.getSystemInfos().put(Constants.FIRMWARE_VERSION, data);
			}

			LogUtils.log("MTModuleManager", "readSysInfo firmware = " + data);
			// Derive firmware version and transport mode from the x.y.z version number
			Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
			Matcher matcher = pattern.matcher(data);
			String versionNumber;
			if (matcher.find()) {
				versionNumber = matcher.group(0);
				LogUtils.log("data", versionNumber);
				String[] versionParts = versionNumber.split("\\.");
				// Traced cases: 0.9.7 gives VERSIONBASE and Once; 1.5.0 gives VERSIONBASE and
				// Once; 1.6.0 gives VERSION1_6_0 and Dis; 2.2.5 gives VERSIONBASE and Once; 2.3.0
				// gives VERSION2_3_0 and Dis; 3.0.4 gives VERSIONBASE and Once; 3.1.0 gives
				// VERSION3_1_0 and Dis; 4.0.0 reaches the last branch and gives VERSION3_1_0 with
				// serviceType unchanged.
				if (Integer.parseInt(versionParts[0]) != 0 || Integer.parseInt(versionParts[1]) > 9 || Integer.parseInt(versionParts[2]) > 7) {
					if (Integer.parseInt(versionParts[0]) != 1 || Integer.parseInt(versionParts[1]) >= 6 || Integer.parseInt(versionParts[2]) != 0) {
						if (Integer.parseInt(versionParts[0]) == 1 && Integer.parseInt(versionParts[1]) <= 99) {
							this.firmwareVersion = Version.VERSION1_6_0;
							this.serviceType = ServiceEnum.Dis;
							return;
						}

						if (Integer.parseInt(versionParts[0]) != 2 || Integer.parseInt(versionParts[1]) >= 3) {
							if (Integer.parseInt(versionParts[0]) == 2 && Integer.parseInt(versionParts[1]) <= 99) {
								this.firmwareVersion = Version.VERSION2_3_0;
								this.serviceType = ServiceEnum.Dis;
								return;
							}

							if (Integer.parseInt(versionParts[0]) != 3 || Integer.parseInt(versionParts[1]) >= 1) {
								if (Integer.parseInt(versionParts[0]) == 3 && Integer.parseInt(versionParts[1]) <= 99) {
									this.firmwareVersion = Version.VERSION3_1_0;
									this.serviceType = ServiceEnum.Dis;
									return;
								}

								this.firmwareVersion = Version.VERSION3_1_0;
								return;
							}

							this.firmwareVersion = Version.VERSIONBASE;
							this.serviceType = ServiceEnum.Once;
							return;
						}

						this.firmwareVersion = Version.VERSIONBASE;
						this.serviceType = ServiceEnum.Once;
						return;
					}

					this.firmwareVersion = Version.VERSIONBASE;
					this.serviceType = ServiceEnum.Once;
					return;
				}

				this.firmwareVersion = Version.VERSIONBASE;
				this.serviceType = ServiceEnum.Once;
				return;
			}

			// With no x.y.z group in the text only the version falls back, and serviceType keeps
			// its value.
			this.firmwareVersion = Version.VERSIONBASE;
		} else if (ch.getUuid().equals(Constants.SOFTWARE_CHARACTER_UUID)) {
			if (module == null) {
				return;
			}

			module.getSystemInfos().put(Constants.SOFTWARE_VERSION, ch.getStringValue(0));
		} else if (ch.getUuid().equals(Constants.FIRMWARE_SUPPORTDIS_CHARACTER_UUID)) {
			String stringValue = ch.getStringValue(0);
			LogUtils.log("MTModuleManager", "readSysInfo stringValue = " + stringValue);
			// A value matching neither TRANSMIT constant leaves serviceType unchanged, yet it is
			// still stored as the module's transport mode.
			if (stringValue.equals(TRANSMIT.TRANSMIT_LEAGCY.getTransmit())) {
				this.serviceType = ServiceEnum.Once;
			} else if (stringValue.equals(TRANSMIT.TRANSMIT_SUBPACKAGE.getTransmit())) {
				this.serviceType = ServiceEnum.Dis;
			}

			if (module != null) {
				// Only Dis is copied to the module; Once leaves the module's service type as
				// handleConnected set it.
				if (this.serviceType == ServiceEnum.Dis) {
					module.setServiceEnum(this.serviceType);
				}

				module.setTransportMode(stringValue);
			}
		}

	}

	/**
	 * Clears earlier results and starts the scanner suited to the platform level: the older
	 * scanner below Lollipop, the newer one from Lollipop on. Each call posts reportRunnable once
	 * more, whereas reStartScan posts nothing when a scan is already running.
	 */
	public void startScan(ScanMTModuleCallback callback) {
		this.scanning = true;
		this.handler.post(this.reportRunnable);
		this.scanCallback = callback;
		this.scannedModules.clear();
		this.modulesByAddress.clear();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			LegacyScanner scanner = LegacyScanner.getInstance(this.appContext);
			scanner.init();
			scanner.startScan(this.scanResultCallback);
		} else {
			LeScanner scanner = LeScanner.getInstance(this.appContext);
			scanner.init();
			scanner.startScan(this.scanResultCallback);
		}

	}

	/**
	 * While scanning, this only empties the lists so devices are reported afresh and the callback
	 * argument is not used; otherwise it starts a scan with the given callback.
	 */
	public void reStartScan(ScanMTModuleCallback callback) {
		if (this.scanning) {
			this.scannedModules.clear();
			this.modulesByAddress.clear();
		} else {
			this.startScan(callback);
		}

	}

	/**
	 * Removing reportRunnable stops the one-second reports; the scan lists are kept until the next
	 * start or clear.
	 */
	public void stopScan() {
		this.scanning = false;
		this.handler.removeCallbacks(this.reportRunnable);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			LegacyScanner.getInstance(this.appContext).stopScan();
		} else {
			LeScanner.getInstance(this.appContext).stopScan();
		}

	}

	/**
	 * A second connect for an address already tracked is ignored until that connection ends;
	 * progress is then reported through gattCallback.
	 */
	public void connect(MTModule module) {
		if (!this.connectingModules.containsKey(module.getMacAddress())) {
			this.connectionStates.put(module.getMacAddress(), this.stateConnecting);
			module.setConnectionState(ConnectionState.DeviceLinkStatus_Connecting);
			this.connectingModules.put(module.getMacAddress(), module);
			BaseBleManager.getInstance().connectToDevice(this.appContext, module.getMacAddress(), this.gattCallback);
		}

	}

	/**
	 * Tracking is removed before the link is dropped, so a later link-down callback finds no
	 * device and tells the listener nothing; no status change is sent from here either.
	 */
	public void disconnect(MTModule module) {
		this.connectionStates.remove(module.getMacAddress());
		this.connectingModules.remove(module.getMacAddress());
		BaseBleManager.getInstance().disconnectDevice(module.getMacAddress());
	}

	public void clear() {
		this.scannedModules.clear();
		this.modulesByAddress.clear();
	}

	/**
	 * Called only after a service is set up; stores the chosen service type and UUIDs on the
	 * module before telling the listener.
	 */
	private void handleConnected(String macAddress, UuidEntity ue) {
		MTModule device = this.connectingModules.get(macAddress);
		device.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
		device.setServiceEnum(this.serviceType);
		device.setUuidEntity(ue);
		if (this.moduleChangeListener != null) {
			this.moduleChangeListener.onDeviceChangeStatus(device, ConnectionState.DeviceLinkStatus_Connected);
		}

	}

	/**
	 * Drops the module from tracking, clears its pending data queue and reports Disconnect; an
	 * address no longer tracked reports nothing.
	 */
	private void handleDisconnect(String macAddress, ModuleException e) {
		this.connectionStates.put(macAddress, this.stateDisconnected);
		BaseBleManager.getInstance().disconnectDevice(macAddress);
		MTModule device = this.connectingModules.get(macAddress);
		this.connectingModules.remove(macAddress);
		this.connectionStates.remove(macAddress);
		if (device != null) {
			device.getDataQueue().clear();
			device.setConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);
			if (this.moduleChangeListener != null) {
				this.moduleChangeListener.onDeviceChangeStatus(device, ConnectionState.DeviceLinkStatus_Disconnect);
			}
		}

	}

	/**
	 * Whether an ended link is a lost link or a failed connect depends on the stored state having
	 * reached stateConnected during service setup. An address no longer tracked finds no device to
	 * report.
	 */
	private void handleLinkEnded(BluetoothGatt gatt) {
		Integer devState = this.connectionStates.get(gatt.getDevice().getAddress());
		if (devState == null || devState != this.stateConnected) {
			this.handleConnectFailed(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
		} else {
			this.handleDisconnect(gatt.getDevice().getAddress(), new ModuleException(6200, "disconnect"));
		}

		// Closed in both branches, so the GATT client is released whichever outcome is reported.
		gatt.close();
	}

	/**
	 * Same cleanup as handleDisconnect but reports ConnectFailed; an address already removed from
	 * tracking reports nothing.
	 */
	private void handleConnectFailed(String macAddress, ModuleException e) {
		this.connectionStates.put(macAddress, this.stateConnectFailed);
		BaseBleManager.getInstance().disconnectDevice(macAddress);
		MTModule device = this.connectingModules.get(macAddress);
		this.connectingModules.remove(macAddress);
		this.connectionStates.remove(macAddress);
		if (device != null) {
			device.getDataQueue().clear();
			device.setConnectionState(ConnectionState.DeviceLinkStatus_ConnectFailed);
			if (this.moduleChangeListener != null) {
				this.moduleChangeListener.onDeviceChangeStatus(device, ConnectionState.DeviceLinkStatus_ConnectFailed);
			}
		}

	}

	/**
	 * Counts characteristics whose property mask is exactly notify, write, write-without-response,
	 * or both writes, and setup needs exactly two. For example notify plus write gives 2 and sets
	 * up, while notify plus two write characteristics gives 3 and the service is skipped.
	 */
	private boolean setupGenericService(BluetoothGatt gatt, BluetoothGattService service) {
		UuidEntity ue = new UuidEntity();
		boolean taskOk = false;
		int foundCount = 0;
		Iterator<BluetoothGattCharacteristic> iterator = service.getCharacteristics().iterator();

		while(iterator.hasNext()) {
			BluetoothGattCharacteristic ch = iterator.next();
			int properties = ch.getProperties();
			// These are exact matches on the whole property bitmask, not bit tests. A
			// characteristic that also has READ set does not match.
			if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY || properties == BluetoothGattCharacteristic.PROPERTY_WRITE
					|| properties == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
					|| properties == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
				++foundCount;
				ue.setServiceUUID(service.getUuid());
				if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
					ue.setNotifyUUID(ch.getUuid());
				} else {
					ue.setWriteUUID(ch.getUuid());
				}
			}
		}

		// Enables notifications locally and writes the CCCD through BaseBleManager, then queues a
		// read of every system info characteristic before reporting connected.
		if (foundCount == 2) {
			this.serviceType = ServiceEnum.Dis;
			BluetoothGattCharacteristic ch = service.getCharacteristic(ue.getNotifyUUID());
			if (ch != null) {
				gatt.setCharacteristicNotification(ch, true);
				BluetoothGattDescriptor descriptor = ch.getDescriptors().get(0);
				if (descriptor != null) {
					BaseBleManager.getInstance().writeDescripter(gatt.getDevice().getAddress(), ue.getServiceUUID(), ue.getNotifyUUID(), Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
			}

			SystemClock.sleep(20L);
			BluetoothGattService sysService = gatt.getService(Constants.SYSINFO_SERVICE_UUID);
			if (sysService != null) {
				Iterator<BluetoothGattCharacteristic> sysIterator = sysService.getCharacteristics().iterator();

				while(sysIterator.hasNext()) {
					BluetoothGattCharacteristic sysChar = sysIterator.next();
					BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), Constants.SYSINFO_SERVICE_UUID, sysChar.getUuid());
				}
			} else {
				// Without the system info service no reads are queued, and Once replaces the Dis
				// set above.
				this.serviceType = ServiceEnum.Once;
				LogUtils.log("tag", "sysInfo null");
			}

			// Marked connected before handleConnected, so a later link loss counts as a disconnect
			// rather than a failed connect.
			this.connectionStates.put(gatt.getDevice().getAddress(), this.stateConnected);
			LogUtils.log("STATE_CONNECTED");
			this.handleConnected(gatt.getDevice().getAddress(), ue);
			taskOk = true;
		}

		return taskOk;
	}

	/**
	 * Matches characteristics by the row's UUIDs rather than by properties; the one whose mask is
	 * exactly notify becomes the notify UUID and the other becomes the write UUID.
	 */
	private boolean setupPrivateService(BluetoothGatt gatt, BluetoothGattService service, UUID[] targetUuids) {
		UuidEntity ue = new UuidEntity();
		boolean taskOk = false;
		int foundCount = 0;
		List<BluetoothGattCharacteristic> chs = service.getCharacteristics();
		Iterator<BluetoothGattCharacteristic> iterator = chs.iterator();

		while(iterator.hasNext()) {
			BluetoothGattCharacteristic ch = iterator.next();
			UUID uuid = ch.getUuid();
			if (targetUuids[1].equals(uuid) || targetUuids[2].equals(uuid)) {
				++foundCount;
				ue.setServiceUUID(service.getUuid());
				if (ch.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
					ue.setNotifyUUID(ch.getUuid());
				} else {
					ue.setWriteUUID(ch.getUuid());
				}
			}
		}

		// Both UUIDs must be present; the private path starts as Once, which later system info
		// reads may change.
		if (foundCount == 2) {
			this.serviceType = ServiceEnum.Once;
			service = gatt.getService(ue.getServiceUUID());
			BluetoothGattCharacteristic ch = service.getCharacteristic(ue.getNotifyUUID());
			if (ch != null) {
				gatt.setCharacteristicNotification(ch, true);
				BluetoothGattDescriptor descriptor = ch.getDescriptor(Constants.CCCD);
				if (descriptor != null) {
					BaseBleManager.getInstance().writeDescripter(gatt.getDevice().getAddress(), ue.getServiceUUID(), ue.getNotifyUUID(), Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
			}

			SystemClock.sleep(20L);
			BluetoothGattService sysService = gatt.getService(Constants.SYSINFO_SERVICE_UUID);
			if (sysService != null) {
				Iterator<BluetoothGattCharacteristic> sysIterator = sysService.getCharacteristics().iterator();

				while(sysIterator.hasNext()) {
					BluetoothGattCharacteristic uChar = sysIterator.next();
					BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), Constants.SYSINFO_SERVICE_UUID, uChar.getUuid());
				}
			} else {
				// Unlike the generic path, a missing system info service keeps Once.
				LogUtils.log("tag", "sysInfo null");
			}

			this.connectionStates.put(gatt.getDevice().getAddress(), this.stateConnected);
			LogUtils.log("STATE_CONNECTED");
			this.handleConnected(gatt.getDevice().getAddress(), ue);
			taskOk = true;
		}

		return taskOk;
	}

	/**
	 * Reports not supported when the device lacks the BLE feature; otherwise the adapter's enabled
	 * flag chooses between on and off.
	 */
	public BluetoothState checkBluetoothState() {
		if (!this.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return BluetoothState.BluetoothStateNotSupported;
		} else {
			if (this.appContext != null) {
				BluetoothManager bluetoothManager = (BluetoothManager)this.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter.isEnabled()) {
					return BluetoothState.BluetoothStatePowerOn;
				} else {
					return BluetoothState.BluetoothStatePowerOff;
				}
			} else {
				return BluetoothState.BluetoothStatePowerOff;
			}
		}
	}

	/**
	 * The single listener receives Connected, Disconnect and ConnectFailed changes for every
	 * module; setting a new one replaces the old.
	 */
	public void setModuleChangeConnection(ModuleChangeConnection listener) {
		this.moduleChangeListener = listener;
	}

	public ModuleChangeConnection getModuleChangeConnection() {
		return this.moduleChangeListener;
	}

}
