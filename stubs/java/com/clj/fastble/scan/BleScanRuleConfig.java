// Stand-in for the FastBle library (not served): which advertising devices a scan reports, and how
// long it runs.
package com.clj.fastble.scan;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

public class BleScanRuleConfig {
    private UUID[] mServiceUuids;
    private String[] mDeviceNames;
    private boolean mFuzzy;
    private String mDeviceMac;
    private long mScanTimeOut = 10000;

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    /**
     * A device matches when it passes every filter that is set: one of the service UUIDs is
     * advertised, the name equals (or, fuzzy, contains) one of the names, the MAC is the one set.
     */
    public boolean matches(ScanResult result) {
        String name = result.getDevice().getName();
        if (mDeviceMac != null && !mDeviceMac.equalsIgnoreCase(result.getDevice().getAddress()))
            return false;
        if (mDeviceNames != null) {
            boolean found = false;
            for (String n : mDeviceNames)
                found |= name != null && (mFuzzy ? name.contains(n) : name.equals(n));
            if (!found)
                return false;
        }
        if (mServiceUuids != null) {
            ScanRecord record = result.getScanRecord();
            List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
            boolean found = false;
            for (UUID uuid : mServiceUuids)
                found |= uuids != null && uuids.contains(new ParcelUuid(uuid));
            return found;
        }
        return true;
    }

    public static class Builder {
        private final BleScanRuleConfig mConfig = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            mConfig.mServiceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            mConfig.mFuzzy = fuzzy;
            mConfig.mDeviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            mConfig.mDeviceMac = mac;
            return this;
        }

        public BleScanRuleConfig build() {
            return mConfig;
        }
    }
}
