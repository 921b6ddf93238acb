package com.melrelix.modulekit.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds one GATT link per MAC address. A GATT client runs one operation at a time, so each link
 * queues its reads and writes and starts the next one when the previous one completes.
 */
public class BaseBleManager {
	/**
	 * Created on first use under the class lock.
	 */
	private static BaseBleManager instance;
	private final HashMap<String, Link> links = new HashMap<>();

	public static synchronized BaseBleManager getInstance() {
		if (instance == null) {
			instance = new BaseBleManager();
		}
		return instance;
	}

	private BaseBleManager() {
	}

	/**
	 * Replaces any link listed for that address; the link is listed before connectGatt so events
	 * can find it.
	 */
	public void connectToDevice(Context context, String mac, GattCallback callback) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager.getAdapter();
		Link link = new Link(callback);
		synchronized (this.links) {
			this.links.put(mac, link);
		}
		// false asks for a direct connect rather than waiting for the device to show up.
		link.gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, link);
	}

	/**
	 * Drops and releases the link; a second call for the same address does nothing.
	 */
	public void disconnectDevice(String mac) {
		Link link;
		synchronized (this.links) {
			link = this.links.remove(mac);
		}
		if (link != null && link.gatt != null) {
			// Cleared before release so no queued operation starts on the closed gatt.
			link.ops.clear();
			link.gatt.disconnect();
			link.gatt.close();
		}
	}

	/**
	 * Queued like any other operation. It has no failed handler, so one that cannot start is
	 * dropped without an event.
	 */
	public void writeDescripter(String mac, final UUID service, final UUID characteristic, final UUID descriptor, final byte[] value) {
		enqueue(mac, new Op() {
			@Override
			boolean start(BluetoothGatt gatt) {
				BluetoothGattCharacteristic ch = findCharacteristic(gatt, service, characteristic);
				BluetoothGattDescriptor desc = ch == null ? null : ch.getDescriptor(descriptor);
				return desc != null && desc.setValue(value) && gatt.writeDescriptor(desc);
			}
		});
	}

	public void readCharacteristic(String mac, final UUID service, final UUID characteristic) {
		enqueue(mac, new Op() {
			@Override
			boolean start(BluetoothGatt gatt) {
				BluetoothGattCharacteristic ch = findCharacteristic(gatt, service, characteristic);
				return ch != null && gatt.readCharacteristic(ch);
			}
		});
	}

	/**
	 * Queues the write; false when the address has no link. A write that can't start is reported
	 * as a failed write.
	 */
	public boolean writeCharacteristic(String mac, final UUID service, final UUID characteristic, final byte[] value) {
		return enqueue(mac, new Op() {
			@Override
			boolean start(BluetoothGatt gatt) {
				BluetoothGattCharacteristic ch = findCharacteristic(gatt, service, characteristic);
				// setValue comes first because writeCharacteristic sends the characteristic's
				// stored value.
				return ch != null && ch.setValue(value) && gatt.writeCharacteristic(ch);
			}

			@Override
			void failed(Link link) {
				// Goes to the caller's callback, not the Link, so completed does not poll a second
				// operation; runNext moves on by itself.
				link.callback.onCharacteristicWrite(link.gatt, null, BluetoothGatt.GATT_FAILURE);
			}
		});
	}

	private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
		BluetoothGattService s = gatt.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	/**
	 * Same idle pattern as MTModule: only the caller that finds the queue empty starts it.
	 */
	private boolean enqueue(String mac, Op op) {
		Link link;
		synchronized (this.links) {
			link = this.links.get(mac);
		}
		if (link == null) {
			return false;
		}
		boolean idle;
		synchronized (link) {
			idle = link.ops.isEmpty();
			link.ops.add(op);
		}
		if (idle) {
			link.runNext();
		}
		return true;
	}

	private abstract static class Op {
		/**
		 * Starts the operation; false when it could not be started.
		 */
		abstract boolean start(BluetoothGatt gatt);

		/**
		 * The operation could not be started.
		 */
		void failed(Link link) {
		}
	}

	/**
	 * One link: hands every event on to the caller's GattCallback and moves its queue along.
	 */
	private static class Link extends BluetoothGattCallback {
		final GattCallback callback;
		final LinkedList<Op> ops = new LinkedList<>();
		BluetoothGatt gatt;

		Link(GattCallback callback) {
			this.callback = callback;
		}

		/**
		 * Starts the operation at the head of the queue; one that fails to start is dropped and
		 * told so.
		 */
		void runNext() {
			while (true) {
				Op op;
				synchronized (this) {
					op = this.ops.peek();
				}
				// With no gatt yet, the operation stays at the head until a later enqueue or
				// completion.
				if (op == null || this.gatt == null || op.start(this.gatt)) {
					return;
				}
				synchronized (this) {
					this.ops.poll();
				}
				// Told after removal and outside the lock, so failed may enqueue again.
				op.failed(this);
			}
		}

		/**
		 * The operation at the head is done: the next one starts.
		 */
		void completed() {
			// Every read or write event is taken as the answer to the head operation.
			synchronized (this) {
				this.ops.poll();
			}
			runNext();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Covers an event that arrives before connectGatt's return value has been assigned.
			if (this.gatt == null) {
				this.gatt = gatt;
			}
			if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				synchronized (this) {
					// Pending operations would never complete on a dropped link, so they go.
					this.ops.clear();
				}
			}
			this.callback.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			this.callback.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			this.callback.onCharacteristicRead(gatt, characteristic, status);
			completed();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			this.callback.onCharacteristicWrite(gatt, characteristic, status);
			completed();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are not queued operations, so the queue does not move.
			this.callback.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			this.callback.onDescriptorRead(gatt, descriptor, status);
			completed();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			this.callback.onDescriptorWrite(gatt, descriptor, status);
			completed();
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			// Reliable writes and RSSI reads are not queued here, so nothing completes.
			this.callback.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			this.callback.onReadRemoteRssi(gatt, rssi, status);
		}
	}
}
