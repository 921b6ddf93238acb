package com.melrelix.modulekit;

import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;
import com.melrelix.modulekit.interfaces.HandshakeCallback;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.melrelix.modulekit.utils.PacketSplitter;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A scanned module: what it advertises, what its link found, and the writes waiting to go out.
 */
public class MTModule {
	private String name;
	private String macAddress;
	private int rssi;
	private long updateTime;
	private byte[] manufacturerData;
	private final HashMap<String, String> systemInfos = new HashMap<>();
	private ServiceEnum serviceEnum = ServiceEnum.UnSopport;
	private String transportMode;
	private ConnectionState connectionState;
	private UuidEntity uuidEntity;
	private MTModuleListener mtModuleListener;
	private HandshakeCallback handshakeCallback;
	/**
	 * Frames waiting to be written; the head one is being written.
	 */
	private final LinkedList<byte[]> dataQueue = new LinkedList<>();
	/**
	 * The last frame of each writeData call, with the caller to tell once it is written.
	 */
	private final IdentityHashMap<byte[], WriteCallback> lastFrames = new IdentityHashMap<>();
	/**
	 * Hears each completed frame write from the manager.
	 */
	private final WriteCallback writeCallback = new WriteCallback() {
		@Override
		public void write(boolean success, ModuleException e) {
			frameWritten(success, e);
		}
	};

	/**
	 * Writes the data whole (Once) or as PacketSplitter frames (Dis), one frame after another.
	 * The callback hears once: when the last frame is written, or when a write fails.
	 */
	public void writeData(byte[] data, WriteCallback callback) {
		// Checked before anything is queued, so a write on a link that is down fails at once, in
		// the caller's thread.
		if (this.connectionState != ConnectionState.DeviceLinkStatus_Connected) {
			callback.write(false, new ModuleException(6200, "disconnect"));
			return;
		}
		Queue<byte[]> frames;
		if (this.serviceEnum == ServiceEnum.Dis) {
			frames = PacketSplitter.splitPackets(data);
		} else {
			frames = new LinkedList<>();
			frames.add(data);
		}
		boolean idle;
		synchronized (this.dataQueue) {
			// Read under the same lock as the adds. Only a call that finds the queue empty starts
			// writing; otherwise the frame in flight pulls the next one when it completes.
			idle = this.dataQueue.isEmpty();
			byte[] last = null;
			for (byte[] frame : frames) {
				this.dataQueue.add(frame);
				last = frame;
			}
			// Keyed by identity, so two calls with equal bytes still keep separate callbacks.
			this.lastFrames.put(last, callback);
		}
		if (idle) {
			writeHead();
		}
	}

	/**
	 * Writes the head frame without removing it; frameWritten removes it. A write the manager
	 * refuses counts as a failed frame.
	 */
	private void writeHead() {
		byte[] frame;
		synchronized (this.dataQueue) {
			frame = this.dataQueue.peek();
		}
		if (frame != null && !BaseBleManager.getInstance().writeCharacteristic(this.macAddress, this.uuidEntity.getServiceUUID(), this.uuidEntity.getWriteUUID(), frame)) {
			frameWritten(false, new ModuleException(6200, "disconnect"));
		}
	}

	/**
	 * The head frame is written. A failure drops the rest of that data.
	 */
	private void frameWritten(boolean success, ModuleException e) {
		WriteCallback done;
		synchronized (this.dataQueue) {
			byte[] frame = this.dataQueue.poll();
			// A completion with nothing queued also drops every waiting callback.
			if (frame == null) {
				this.lastFrames.clear();
				return;
			}
			done = this.lastFrames.remove(frame);
			// On failure, frames are dropped up to the last one of the same data, so the next data
			// starts from its own first frame. With A1 A2 A3 B1 queued and A1 failing, A2 and A3
			// go, A hears false, and B1 is written next.
			while (!success && done == null && (frame = this.dataQueue.poll()) != null) {
				done = this.lastFrames.remove(frame);
			}
		}
		// Called outside the lock, so a slow callback does not hold up writeData on other threads.
		if (done != null) {
			done.write(success, e);
		}
		// Moves on to the next frame, which may belong to the next data.
		writeHead();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public byte[] getManufacturerData() {
		return manufacturerData;
	}

	public void setManufacturerData(byte[] manufacturerData) {
		this.manufacturerData = manufacturerData;
	}

	public HashMap<String, String> getSystemInfos() {
		return systemInfos;
	}

	public void setServiceEnum(ServiceEnum serviceEnum) {
		this.serviceEnum = serviceEnum;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	public void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	public void setUuidEntity(UuidEntity uuidEntity) {
		this.uuidEntity = uuidEntity;
	}

	public MTModuleListener getMTModuleListener() {
		return mtModuleListener;
	}

	public void setMTModuleListener(MTModuleListener mtModuleListener) {
		this.mtModuleListener = mtModuleListener;
	}

	public HandshakeCallback getHandshakeCallback() {
		return handshakeCallback;
	}

	public WriteCallback getWriteCallback() {
		return writeCallback;
	}

	public Queue<byte[]> getDataQueue() {
		return dataQueue;
	}
}
