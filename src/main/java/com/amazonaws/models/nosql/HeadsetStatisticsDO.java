/*
 * Maps one row of the HeadsetStatistics DynamoDB table for the AWS mobile DynamoDB mapper. The
 * mapper reads the annotated getters to learn each attribute name and fills loaded items through
 * the matching setters. The serial number is the only key, so the table holds one item per
 * headset, and a save with a known serial number writes to that headset's item. Besides the key,
 * an item carries when it was made and changed, the phone model and its Android release, the time
 * zone, the headset's firmware and hardware compatibility strings, free event text and a map of
 * named counters.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.Map;

/**
 * Item of the HeadsetStatistics table, keyed by the headset serial number.
 */
@DynamoDBTable(tableName = "HeadsetStatistics")
public class HeadsetStatisticsDO {

    /**
     * Hash key and the whole of the item's identity: two objects with the same value stand for the
     * same item in the table.
     */
    private String mSerialNumber;
    /**
     * Both timestamps are plain strings in whatever format callers set; nothing here parses or
     * checks them.
     */
    private String mCreatedAt;
    private String mUpdatedAt;
    private String mAndroidDeviceModel;
    private String mAndroidVersion;
    private String mTimeZone;
    private String mFirmwareVersion;
    private String mHardwareCompatibilityVersion;
    private String mEventData;
    /**
     * Counters by name. The getter hands out this same map, so changes made to it show in the item
     * before the next save without calling the setter.
     */
    private Map<String, Long> mHeadsetStatistics;

    @DynamoDBHashKey(attributeName = "serialNumber")
    @DynamoDBAttribute(attributeName = "serialNumber")
    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    @DynamoDBAttribute(attributeName = "createdAt")
    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    @DynamoDBAttribute(attributeName = "updatedAt")
    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    @DynamoDBAttribute(attributeName = "androidDeviceModel")
    public String getAndroidDeviceModel() {
        return mAndroidDeviceModel;
    }

    public void setAndroidDeviceModel(String androidDeviceModel) {
        mAndroidDeviceModel = androidDeviceModel;
    }

    @DynamoDBAttribute(attributeName = "androidVersion")
    public String getAndroidVersion() {
        return mAndroidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        mAndroidVersion = androidVersion;
    }

    @DynamoDBAttribute(attributeName = "timeZone")
    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    @DynamoDBAttribute(attributeName = "firmwareVersion")
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    @DynamoDBAttribute(attributeName = "hardwareCompatibilityVersion")
    public String getHardwareCompatibilityVersion() {
        return mHardwareCompatibilityVersion;
    }

    public void setHardwareCompatibilityVersion(String hardwareCompatibilityVersion) {
        mHardwareCompatibilityVersion = hardwareCompatibilityVersion;
    }

    @DynamoDBAttribute(attributeName = "eventData")
    public String getEventData() {
        return mEventData;
    }

    public void setEventData(String eventData) {
        mEventData = eventData;
    }

    @DynamoDBAttribute(attributeName = "headsetStatistics")
    public Map<String, Long> getHeadsetStatistics() {
        return mHeadsetStatistics;
    }

    public void setHeadsetStatistics(Map<String, Long> headsetStatistics) {
        mHeadsetStatistics = headsetStatistics;
    }
}
