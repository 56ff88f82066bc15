/*
 * Drives one device's firmware and MCU update. startUpdate asks the device to begin, then a
 * self-rescheduling poll every five seconds fetches the update status and feeds it to
 * dispatchStatus. For each status code, updateRemainingTime estimates the time left or ends the
 * run, and updateStatusPercent turns elapsed time into per-phase percentages for the listener. A
 * run ends in verifyFirmwareResult, which refetches the device's properties and compares its
 * versions with the targets, or in reportFailure. Both set finished, which stops further polls,
 * and the steps share otaStatus, statusStartTime and estimatedDurationMs.
 */
package com.zentalia.ota.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zentalia.ota.config.FirmwareConfig;
import com.zentalia.ota.config.OtaStatus;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.command.CommandBuilder;
import com.galsaza.action.log.AppLogger;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import config.AppConfig;

public class FirmwareUpdatePresenter {

	private static final String TAG = "FIRMWARE-UPDATE";
	private Handler uiHandler;
	
	private final int pollIntervalMs = 5 * 1000;
	/**
	 * Time budget while downloading. Because statusStartTime resets only when progress changes, it
	 * also bounds how long progress may stall.
	 */
	private long timeoutMs = 120 * 1000;
	/**
	 * Sum of the configured write times for the parts being updated, or 120 s when that sum is 0.
	 */
	private long downloadTimeoutMs = 0;
	private long rebootTimeoutMs = 0;
	
	// 0 (no op) until the first reply, so a first poll that fails re-dispatches no "not in OTA".
	private OtaStatus otaStatus = new OtaStatus(0, 0);

	/**
	 * Budget for the current phase. Starting at Integer.MAX_VALUE keeps the percentage near 0 and
	 * prevents a timeout before the first status sets a real budget.
	 */
	private long estimatedDurationMs = Integer.MAX_VALUE;
	/**
	 * Start of the current phase or, while downloading, of the last progress change. Elapsed-time
	 * percentages and timeouts are measured from here.
	 */
	private long statusStartTime = System.currentTimeMillis();

	private DeviceItem deviceItem;
	private OtaListener listener;
	
	/**
	 * Set by verifyFirmwareResult and reportFailure. Each pending poll checks it when it fires and
	 * stops if it is set.
	 */
	private boolean finished = false;
	
	private String targetFwVersion = "";
	private String targetMcuVersion = "";
	
	private String reportedMcuVersion = "";
	/**
	 * Limits onComplete to one call when verifyFirmwareResult runs more than once. That can happen
	 * from both the timeout check and status 8 in the same reply.
	 */
	boolean updateComplete  = false; // update is finished.
	
	/**
	 * Download start, used to extrapolate the total download time from the progress reached so
	 * far.
	 */
	private long downloadStartTime = System.currentTimeMillis();

	/**
	 * Without devStatus, both targets stay empty and both phase budgets stay 0. A new version that
	 * is empty or "0" counts as no update for that part.
	 */
	public FirmwareUpdatePresenter(DeviceItem deviceItem, FirmwareConfig config, OtaListener listener) {
		this.deviceItem = deviceItem;
		this.listener = listener;
		uiHandler = new Handler(Looper.getMainLooper());
		
		if(deviceItem.devStatus==null)
		{
			return;
		}
		
		String targetfw = deviceItem.devStatus.NewVer;
		if (TextUtils.isEmpty(targetfw) || targetfw.equals("0")) {
			targetfw = "";
		}
		targetFwVersion = targetfw;
		
		String targetmcu = deviceItem.devStatus.mcu_ver_new;
		if (TextUtils.isEmpty(targetmcu) || targetmcu.equals("0")) {
			targetmcu = "";
		}
		targetMcuVersion = targetmcu;
		
		// calculate timeouts;
		long downloadtimeout = 0;
		long rebootTimeout = 0;
		if (!TextUtils.isEmpty(targetFwVersion)) { //firmware update
			downloadtimeout += config.fwWriteTime;
			rebootTimeout += config.fwRebootTime;
		}

		if (!TextUtils.isEmpty(targetMcuVersion)) { //mcu update
			downloadtimeout += config.mcuWriteTime;
			rebootTimeout += config.mcuRebootTime;
		}
		
		if(downloadtimeout > 0)
		{
			downloadTimeoutMs = downloadtimeout;
		}
		else {
			downloadTimeoutMs = 120 * 1000;
		}
		
		// Any positive reboot total selects a fixed 140 s. The configured reboot values only
		// decide which of the two fixed budgets applies.
		if(rebootTimeout > 0)
		{
			rebootTimeoutMs = 140 * 1000;
		}
		else {
			rebootTimeoutMs = 120 * 1000;
		}
	}

	/**
	 * Polling starts whether the start request succeeds or fails. Both callbacks first reset the
	 * phase and download clocks.
	 */
	public void startUpdate() {

		if(deviceItem==null)
		{
			return;
		}
		
		AppLogger.log(TAG, "firmwareStartUpdate targetFWVersion: "+targetFwVersion+"  targetMCUVersion: "+targetMcuVersion);
		ApiCallbacks.forDevice(deviceItem).get(CommandBuilder.getMvRemoteUpdateStart(deviceItem), new ResultCallback() {
			@Override
			public void onSuccess(final Object result) {
				if (result != null && result instanceof HttpResponse) {
					HttpResponse rt = (HttpResponse)result;
					AppLogger.log(TAG, "getMvRemoteUpdateStart onSuccess " + rt.body);
					statusStartTime = System.currentTimeMillis();
					downloadStartTime = System.currentTimeMillis();
					pollDownloadStatus();
					
				} else {
					onFailure(new Exception("err"));
				}
			}

			@Override
			public void onFailure(Exception e) {
				AppLogger.log(TAG, "getMvRemoteUpdateStart onFailure " + e.getLocalizedMessage());
				statusStartTime = System.currentTimeMillis();
				downloadStartTime = System.currentTimeMillis();
				pollDownloadStatus();
			}
		});
	}
	
	/**
	 * The time step runs before the percentage step because it may end the run. A null status from
	 * a failed parse is ignored.
	 */
	private void dispatchStatus(OtaStatus status)
	{
		if(status == null) {
			return;
		}
		updateRemainingTime(status);
		// A status that has just ended the update is not reported as progress after the result.
		if (!finished) {
			updateStatusPercent(status);
		}
	}
	
	private void updateStatusPercent(OtaStatus status) {
		
		if(status == null) {
			return;
		}

		// Elapsed share of the phase budget, capped at 100. For example, 30 s into a 120 s budget
		// gives 25.
		float past = System.currentTimeMillis() - statusStartTime + 0.0f;
		int percent = (int) (past / estimatedDurationMs * 100f);
		if (percent > 100) {
			percent = 100;
		}


		if (status.getStatus() == 0) {
			// no op.
		} else if (status.getStatus() == 1) { //download
			status.setUpdatePercent(0);
			status.setRebootPercent(0);
			// Download percent comes from the device's own progress, not from elapsed time.
			status.setDownloadPercent(status.getProgress());

			if (otaStatus != null && status.getProgress() >= otaStatus.getProgress()) { // only report progress that did not go backwards
				if (listener != null) {
					listener.onStatus(status);
				}

			}
		} else if (status.getStatus() == 3) { //write
			status.setDownloadPercent(100);
			// The write and reboot phases have no device progress, so they show elapsed time
			// against the phase budget.
			status.setUpdatePercent(percent);
			status.setRebootPercent(0);
			if (listener != null) {
				listener.onStatus(status);
			}

		} else {
			// Other codes send no progress here; updateRemainingTime handles them.
			if (status.getStatus() == 6) { //reboot
				status.setDownloadPercent(100);
				status.setUpdatePercent(100);
				status.setRebootPercent(percent);
				if (listener != null) {
					listener.onStatus(status);
				}
			} 
		}
	}
	
	/**
	 * compute the remaining time in ms.
	 *
	 * @param status
	 */
	private void updateRemainingTime(OtaStatus status) {
		
		if(status == null) {
			return;
		}

		// A phase that outlasts its budget ends the run. verifyFirmwareResult then reports failure
		// unless the status is 8 and the device is found with the target versions.
		if (System.currentTimeMillis() - statusStartTime > estimatedDurationMs) {
			verifyFirmwareResult(status);
		}

		if (status.getStatus() == 0) {
			// noo op
		} else if (status.getStatus() == 1) { //download

			estimatedDurationMs = timeoutMs;

			// otaStatus is still the previous reply here, so any progress change restarts the
			// stall clock.
			if (status.getProgress() != otaStatus.getProgress()) {
				statusStartTime = System.currentTimeMillis();
			}

			if (status.getProgress() > 0) {
				long one = System.currentTimeMillis() - downloadStartTime;
				// Extrapolates the full download time from the share done, then adds the write and
				// reboot budgets. For example, 30 s at 25% with budgets 49000 and 140000 gives tt
				// 309000 and left 279000.
				float delta = 100.0f/status.getProgress()*one;
				long tt = (long) (downloadTimeoutMs +  delta + rebootTimeoutMs);
				long left = tt - one;
				AppLogger.log(TAG, "ZentaliaOTA past" + one + "  has downloaded " + status.getProgress() +"  download time " + delta +"  total time " + tt + "   remain time "+ left);
				status.setRemainTime(left);
			}
		} else if (status.getStatus() == 3){ //write

			// During the write phase the budget covers write and reboot together, so a timeout
			// comes only after both have passed.
			estimatedDurationMs = downloadTimeoutMs + rebootTimeoutMs;

			long one = System.currentTimeMillis() - statusStartTime;
			long tt = downloadTimeoutMs +  rebootTimeoutMs;
			long left = tt - one;
			AppLogger.log(TAG, "ZentaliaOTA past" + one + "  total time" + tt + "   remain time"+ left);
			status.setRemainTime(left);
		} else {
			if (status.getStatus() == 6) { //reboot
				estimatedDurationMs = rebootTimeoutMs;
				if(otaStatus.getStatus() == 3){
					// when status is 6 and the previous one is 3, we need to reset the statusStartTime
					statusStartTime = System.currentTimeMillis();
				}
				long one = System.currentTimeMillis() - statusStartTime;
				long tt = rebootTimeoutMs;
				long left = tt - one;
				AppLogger.log(TAG, "ZentaliaOTA past" + one + "  total time" + tt + "   remain time"+ left);
				status.setRemainTime(left);
			}
			else if (status.getStatus() == 2 || status.getStatus() == 5) {
				// failed
				AppLogger.log(TAG, "ZentaliaOTA otaFailed 5555");
				// Codes 2 and 5 end the run as failures without any version check.
				reportFailure(status);
			}
			else if (status.getStatus() == 8) { //not in OTA any more, check the device is back
				DeviceItem mvDevice = deviceItem.devStatus == null ? null : UpnpDeviceManager.getInstance().findDeviceByMac(deviceItem.devStatus.mac);
				// Until the device is found by MAC, the run stays open and polling continues,
				// bounded only by the timeout check above.
				if (mvDevice == null) {
					AppLogger.log(TAG, "ZentaliaOTA MV_UP_STATUS_NOT_IN_OTA  getDeviceItemByMac device = null");
					return;
				}
				
				verifyFirmwareResult(status);
				
			}
			else if (status.getStatus() == 9) { //retry failed
				AppLogger.log(TAG, "ZentaliaOTA firmware retry failed otaFailed");
				reportFailure(status);
			}
		}
	}
	
	/**
	 * poll  download status.
	 * 
	 */
	private void pollDownloadStatus()
	{
		// Either V2 condition selects the V2 endpoint; otherwise the original status endpoint is
		// used.
		ApiCallbacks api = ApiCallbacks.forDevice(deviceItem);
		String url = ApiCallbacks.getBaseUrl(deviceItem) + "getMvRomDownloadStatus";
		if(AppConfig.useRomDownloadV2) {
			url = ApiCallbacks.getBaseUrl(deviceItem) + "getMvRomDownloadV2Status";
		} else if(deviceItem.devStatus!=null
				&& deviceItem.devStatus.bHasgc4aVer) {
			url = ApiCallbacks.getBaseUrl(deviceItem) + "getMvRomDownloadV2Status";
		}

		api.get(url, new ResultCallback() {
			@Override
			public void onSuccess(final Object result) {
				if (result != null && result instanceof HttpResponse) {
					HttpResponse rt = (HttpResponse)result;
					
					AppLogger.log(TAG, "getMvRomDownloadV2Status onSuccess " + rt.body);
					OtaStatus mvOta = OtaStatus.parse(rt.body);
					dispatchStatus(mvOta);
					
					// Each reply schedules exactly one next poll. finished is read when that poll
					// fires, so a run ended by this reply stops there.
					uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (!finished) {
								pollDownloadStatus();
							}
						}
					}, pollIntervalMs);
					// otaStatus holds the last parsed response, so progress comparisons elsewhere
					// use the previous poll; statusStartTime restarts only when the status code
					// changes. A reply that does not parse leaves both as they were.
					if(mvOta!=null
							&& otaStatus!=null
							&& mvOta.getStatus() == otaStatus.getStatus())
					{
						otaStatus = mvOta;
					}
					else if(mvOta!=null) {
						otaStatus = mvOta;
						statusStartTime = System.currentTimeMillis();
					}
				} else {
					onFailure(new Exception("err"));
				}
			}

			@Override
			public void onFailure(Exception e) {
				AppLogger.log(TAG, "getMvRomDownloadV2Status onFailure " + e.getLocalizedMessage());
				// A failed request re-dispatches the last reply, so time-based percentages and
				// timeouts keep advancing while the device does not answer.
				dispatchStatus(otaStatus);
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!finished) {
							pollDownloadStatus();
						}
					}
				}, pollIntervalMs);
			}
		});
	}
	
	/**
	 * verify the device is back and reports the target firmware and mcu versions.
	 *
	 * @param status
	 */
	private void verifyFirmwareResult(final OtaStatus status) {
		
		// Set before any check, so polling stops on every path through here, including the early
		// returns below.
		finished = true;
		
		if(deviceItem == null) {
			return;
		}
		
		if(deviceItem.devStatus==null) {
			return;
		}
		
		if(TextUtils.isEmpty(deviceItem.devStatus.mac)) {
			return;
		}
		
		// The device must again be known to UpnpDeviceManager under the same MAC.
		DeviceItem mvDevice = UpnpDeviceManager.getInstance().findDeviceByMac(deviceItem.devStatus.mac);
		if (mvDevice == null) {
			AppLogger.log(TAG, "otaFailed 000");
			if (listener != null) {
				listener.onFailure(status);
			}
			
			return;
		}
		// A timeout reached under any code other than 8 ends here as a failure.
		if (status.getStatus() != 8) { // device is still in OTA
			AppLogger.log(TAG, "otaFailed 1111");
			if (listener != null) {
				listener.onFailure(status);
			}
			
			return;
		}
		
		final DeviceItem item = mvDevice;
		DeviceActions.getDeviceProperty(item, new DeviceActions.PropertyCallback() {
			
			@Override
			public void onSuccess(String uuid, DeviceProperty devStatus) {
				
				AppLogger.log(TAG, "request device property success");
				if(devStatus == null) {
					AppLogger.log(TAG, "otaFailed 2222");

					if (listener != null) {
						listener.onFailure(status);
					}
					
					return;
				}

				// Stores the fresh properties on the found device, which is the item passed to
				// onComplete.
				item.devStatus = devStatus;
				
				AppLogger.log(TAG, "ZentaliaOTA lastStatus = "+otaStatus.getStatus()
						+", otaStatus = "+ status.getStatus());
				{
					// A later verification that finishes after a success sends nothing more from
					// this point.
					if(updateComplete)
					{
						return;
					}

					AppLogger.log(TAG, "ZentaliaOTA firmwareUpdateFinish targetFWVersion: "+targetFwVersion
							+" fimrware: "+devStatus.firmware+"  targetMCUVersion: "+targetMcuVersion
							+"  mcu_ver: "+devStatus.mcu_ver);
					if(!TextUtils.isEmpty(targetFwVersion))
					{
						// Exact string match, checked only when a firmware target exists; the MCU
						// check below works the same way.
						if(!targetFwVersion.equals(devStatus.firmware))
						{
							AppLogger.log(TAG, "ZentaliaOTA otaFailed 3333");

							if (listener != null) {
								listener.onFailure(status);
							}

							return;
						}
					}
					
					if(!TextUtils.isEmpty(targetMcuVersion))
					{
						if(!targetMcuVersion.equals(devStatus.mcu_ver))
						{
							AppLogger.log(TAG, "ZentaliaOTA otaFailed 4444");

							if (listener != null) {
								listener.onFailure(status);
							}

							return;
						}
					}

					// Success forces every percentage to 100 and the remaining time to 0 before
					// the final onStatus.
					status.setDownloadPercent(100);
					status.setUpdatePercent(100);
					status.setRebootPercent(100);
					status.setRemainTime(0);

					if (listener != null) {
						updateComplete = true;
						listener.onStatus(status);
						listener.onComplete(item);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				AppLogger.log(TAG, "ZentaliaOTA requestDeviceProperty onFailed:" + e.getLocalizedMessage());

				if (listener != null) {
					listener.onFailure(status);
				}
			}
		});
	}
	
	/**
	 * Ends the run without a version check and passes the status to the listener unchanged.
	 */
	private void reportFailure(OtaStatus status) {
		finished = true;
		if (listener != null) {
			listener.onFailure(status);
		}
	}
}
