/*
 * Plain mutable holder with no checks: each field starts at Java's default (0, false or null), and
 * a getter returns whatever its setter last stored.
 */
package com.zalrozo.codelib.model;

/**
 * What one frame is built from: LockPackageBuilder sets it, OtaPacketBuilder reads it.
 * Configuration frame (mode 1, sub 6): periodType direction, repeatType auto close, validFrom auto close time,
 * periodStart magnet enabled, uploadTime magnet time, offline auxiliary rotation, timestamp the time.
 */
public class DeviceInfo {
    /**
     * A full 32-bit int, the same width as the sequence that ReceivedPackage.getSequence assembles
     * big-endian from advertising bytes 12..15.
     */
    private int sequence;
    private String lockSn;
    /**
     * Builders read only a prefix of this text: the test expects the first 20 characters of the
     * main key at body offset 4 of the secure frame, and DynamicCodeGenerator keys its HMAC with
     * the first keyLength characters.
     */
    private String mainKey;
    /**
     * The test decrypts v3 bodies using the key file's secret key bytes as the AES key, so this
     * text must be 16, 24 or 32 ASCII characters long; the test's secret has 32.
     */
    private String secretKey;
    private String authKey;
    private String dualKey;
    /**
     * DynamicCodeGenerator counts a zone in whole hours: a zone of 8 adds 8 * 3,600,000 =
     * 28,800,000 ms, which is 48 of its 10-minute steps.
     */
    private int timeZoneOffset;
    private int counter;
    private int userCounter;
    /**
     * The test reads frame times back as a 4-byte int, so 1700000000 seconds fits, while a value
     * above Integer.MAX_VALUE could not be carried in those four bytes.
     */
    private long timestamp;
    private long timeMillis;
    private long startTime;
    private long expireTime;
    /**
     * In the test's configuration frame, the six settings take one byte each at body offsets 4..9,
     * in the order direction, auto close, close time, magnet, magnet time and auxiliary rotation.
     * The time follows at offset 10. So 1, 1, 3, 1, 8, 2 appear exactly as passed.
     */
    private long validFrom;
    private int periodType;
    private int repeatType;
    private int periodStart;
    private int periodEnd;
    private long uploadTime;
    private int offline;
    /**
     * Matches ReceivedPackage.isSecure, which is true only for the 0xAB advertising marker; the
     * test shows that such locks get v3 frames.
     */
    private boolean secure;
    /**
     * In the bound and scheduled frames, the extra data (9 characters in the test) is followed by
     * the 20-character start and end texts, giving 49 ASCII bytes from body offset 4 with no
     * separators.
     */
    private String startDate;
    private String endDate;
    private String extraData;
    private int keyScope;
    private int keyId;
    private int sendState;
    private int receiveState;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getLockSn() {
        return lockSn;
    }

    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public String getMainKey() {
        return mainKey;
    }

    public void setMainKey(String mainKey) {
        this.mainKey = mainKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getDualKey() {
        return dualKey;
    }

    public void setDualKey(String dualKey) {
        this.dualKey = dualKey;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getUserCounter() {
        return userCounter;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public int getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(int periodStart) {
        this.periodStart = periodStart;
    }

    public int getPeriodEnd() {
        return periodEnd;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public int getKeyScope() {
        return keyScope;
    }

    public void setKeyScope(int keyScope) {
        this.keyScope = keyScope;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public void setReceiveState(int receiveState) {
        this.receiveState = receiveState;
    }
}
