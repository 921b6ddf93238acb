/*
 * Lists Bluetooth Low Energy modules found by a scan, connects to the one the user taps, and then
 * opens TextMainActivity. onCreate first stops on devices without BLE, asks to turn Bluetooth on,
 * and warns when no location provider is on. It then builds the views, registers the connection
 * callback with MTModuleManager and requests coarse location permission. The scan button toggles
 * scanning, and each scan result replaces the adapter's list. A tap shows the shared progress
 * dialog and calls connect, and the connection callback dismisses that dialog, so dialogshow must
 * run, through initView, before any connect.
 */
package com.melrelix.mtmoduledemo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity {
    /**
     * Filled in by the connection callback: prBTADDR receives the connected module's name.
     */
    public PrmInfo mPrmInfo;
    public CtrlInfo mCtrInfo;
    private ProgressDialog mpDialog;
    private Button mStart_scan;
    private RecyclerView mRecyclerView;
    private RecycleAdapter mAdapter;
    /**
     * True while the button reads stop; it is changed only in the button's click handler.
     */
    private boolean isScanning;
    private MTModuleManager mtModuleManager;
    /**
     * Request codes: 122 goes with the location permission request, and 123 with the Bluetooth
     * enable screen, whose result onActivityResult checks.
     */
    private final int PERMISSION_COARSE_LOCATION = 122;
    private final int REQUEST_ENABLE_BT = 123;
    /**
     * A result with this code makes onActivityResult recreate the activity; the value is 0, so any
     * other activity started for a result with code 0 triggers it as well.
     */
    private static final int CHANGE_LANGUAGE_REQUEST_CODE = 0x00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPrmInfo = new PrmInfo();
        mCtrInfo = new CtrlInfo();
// First of all you have to make sure that your device supports Bluetooth Low Energy.
        if (!ensureBleExists()) {
            // Nothing else is set up on a device without BLE.
            finish();
            return;
        }
// Check if the Bluetooth adapter is enabled, if not - ask a user to enable it.
        if (!isBLEEnabled()) {
            // Opens the system screen to turn Bluetooth on, and setup carries on without waiting.
            // A refusal later ends the process in onActivityResult.
            showBLEDialog();
        }
        // This is only a warning: scanning is still set up when no location provider is on.
        if (!isGpsEnable(this)) {
            Toast.makeText(this, "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_SHORT).show();
        }
        // initView must come before initManager and initListener because it creates mAdapter and
        // mpDialog, which their callbacks use.
        initView();

        initManager();
        initPermission();
        initListener();
    }

    // Returns whether the GPS or the network location provider is enabled.
    public static final boolean isGpsEnable(Context context) {
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

    private void initView() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mStart_scan = (Button) findViewById(R.id.start_scan);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycle);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new RecycleAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL));
        // mpDialog is created once here and reused for every connect attempt.
        dialogshow();
    }

    private void initManager() {
        mtModuleManager = MTModuleManager.getInstance(this);
        // A single connection listener serves every module this screen connects to.
        MTModuleManager.getInstance(this).setModuleChangeConnection(new ModuleChangeConnection() {
            @Override
            public void onDeviceChangeStatus(MTModule module, ConnectionState state) {
                // The dialog is dismissed for every state, so a failed or dropped link also closes
                // the connecting dialog.
                mpDialog.dismiss();
                switch (state) {
                    case DeviceLinkStatus_Connected:
                        // Stores the connected module in MTOperate's shared instance before
                        // TextMainActivity is started.
                        MTOperate.getInstance().setMtModule(module);
                        {
                            mPrmInfo.prBTADDR = module.getName();
                            String mBTADDR = module.getName();
                            // The name is posted sticky on the EventBus, so the new screen and its
                            // summary get it when they register.
                            EventBus.getDefault().postSticky(new MessageEvent(mBTADDR));

                            Intent intent = new Intent(MainActivity.this, TextMainActivity.class);
                            // The extra uses the module name as both key and value, so a reader
                            // must already know the name to look it up.
                            intent.putExtra(mPrmInfo.prBTADDR, mPrmInfo.prBTADDR);
                            startActivity(intent);
                            Toast.makeText(MainActivity.this, getApplicationContext().getString(R.string.connectServer_True), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case DeviceLinkStatus_ConnectFailed:
                    case DeviceLinkStatus_Disconnect:
                        // The Toast is posted through runOnUiThread so it shows on the main
                        // thread, whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, getApplicationContext().getString(R.string.Connect_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        });
        BluetoothState bluetoothState = MTModuleManager.getInstance(this).checkBluetoothState();
        switch (bluetoothState) {
            case BluetoothStateNotSupported:
                //设备不支持蓝牙BLE功能;
                break;
            case BluetoothStatePowerOff:
                break;
            case BluetoothStatePowerOn:
                break;
        }
    }

    private void initListener() {
        mAdapter.setOnItemClickListener(new RecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //在这里处理连接
                mpDialog.setMessage(getApplicationContext().getString(R.string.connecting) + mAdapter.getData(position).getName());
                // The dialog is shown before connect and closes only through the connection
                // callback or the back key.
                mpDialog.show();
                MTModule mtModule = mAdapter.getData(position);
                // Connects to the module at the tapped position; the scan is not stopped first,
                // and isScanning is left as it is.
                mtModuleManager.connect(mtModule);

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        mStart_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isScanning tracks the button only; it is set before startScan and set back if
                // startScan throws.
                if (isScanning) {
                    isScanning = false;
                    mStart_scan.setText(getApplicationContext().getString(R.string.start_scan));
                    mtModuleManager.stopScan();
                    Toast.makeText(MainActivity.this, getApplicationContext().getString(R.string.stoping_scan), Toast.LENGTH_SHORT).show();
                } else {
                    isScanning = true;
                    mStart_scan.setText(getApplicationContext().getString(R.string.stop_scan));
                    Toast.makeText(MainActivity.this, getApplicationContext().getString(R.string.starting_scan), Toast.LENGTH_SHORT).show();
                    try {
                        mtModuleManager.startScan(scanMTModuleCallback);
                        Log.e("mtModuleManager", "  mtModuleManager.startScan(scanMTModuleCallback)" + scanMTModuleCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isScanning = false;
                        mStart_scan.setText(getApplicationContext().getString(R.string.start_scan));
                    }
                }
            }
        });
    }

    private void initPermission() {
        // Asks only when coarse location is not yet granted; in this code the scan button works
        // either way.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_COARSE_LOCATION);
        }
    }

    /**
     * Each call replaces the whole adapter list with a fresh copy of the modules passed, so the
     * adapter never holds the manager's own list.
     */
    ScanMTModuleCallback scanMTModuleCallback = new ScanMTModuleCallback() {
        @Override
        public void onScannedMTModule(LinkedList<MTModule> mtModules) {
            List<MTModule> list = new LinkedList<>();
            for (MTModule mtModule : mtModules) {
                list.add(mtModule);
            }
            mAdapter.setData(list);

        }
    };


    protected void dialogshow() {
        // A spinner dialog with no title or icon. Back cancels it but a touch outside does not,
        // and because the cancel listener is empty, cancelling only closes the dialog; nothing
        // here stops the connect attempt.
        mpDialog=new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setTitle(null);
        mpDialog.setIcon(null);
        mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            }
        });
        mpDialog.setCancelable(true);
        mpDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Checks that the device supports Bluetooth Low Energy.
     */
    private boolean ensureBleExists() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Phone does not support BLE", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    protected boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // Returns false both when the device has no Bluetooth adapter and when the adapter is off.
        return adapter != null && adapter.isEnabled();
    }

    private void showBLEDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        Toast.makeText(this, "showBLEDialog!", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two request-code checks run independently, so a recreate does not skip the Bluetooth
        // branch below.
        if (requestCode == CHANGE_LANGUAGE_REQUEST_CODE) {
            recreate();
        }

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "Bluetooth has turned on", Toast.LENGTH_SHORT).show();
                Log.i("蓝牙开启成功", "蓝牙开启成功");

            } else {
                Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                // Refusing to turn Bluetooth on closes the screen and then ends the whole process
                // with System.exit.
                finish();
                System.exit(0);
                Log.i("蓝牙开启失败", "蓝牙开启失败");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
