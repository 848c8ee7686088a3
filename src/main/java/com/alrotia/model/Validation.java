/*
 * Holds three string settings for one form field: its name, a mandatory flag and an image-upload
 * check flag. Each defaults to an empty string and is read and written only through plain getters
 * and setters.
 */
package com.alrotia.model;

public class Validation {

    private String mFieldName = "";
    private String mMandatoryFlag = "";
    private String mImageUploadCheckFlag = "";

    public String getmFieldName() {
        return mFieldName;
    }

    public void setmFieldName(String mFieldName) {
        this.mFieldName = mFieldName;
    }

    public String getmMandatoryFlag() {
        return mMandatoryFlag;
    }

    public void setmMandatoryFlag(String mMandatoryFlag) {
        this.mMandatoryFlag = mMandatoryFlag;
    }

    public String getmImageUploadCheckFlag() {
        return mImageUploadCheckFlag;
    }

    public void setmImageUploadCheckFlag(String mImageUploadCheckFlag) {
        this.mImageUploadCheckFlag = mImageUploadCheckFlag;
    }
}
