/*
 * Holds the parts of a contact's name and its nickname. The display name lives in the inherited
 * value, so DataKind equality and hashing see only the display name and the type, not the parts.
 * RawContact.toString writes the parts into the N, FN, X-PHONETIC-NAME and NICKNAME lines.
 * ContactOperations puts the display name and eight parts into DATA1..DATA9 of one name row, and
 * the nickname into a separate Nickname row.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * DataKind for the STRUCTURED NAME of a contact, with its nickname. A raw contact has one.
 */
public class StructuredNameKind extends DataKind {

    // 名
    String givenName;

    // 姓
    String familyName;

    // 前缀
    String prefix;

    // 中间名
    String middleName;

    // 后缀
    String suffix;

    // 名的音标表示
    String phoneticGivenName;

    // 中间名的音标表示
    String phoneticMiddleName;

    // 姓的音标表示
    String phoneticFamilyName;

    // 昵称
    String nickName;

    /**
     * The display name is stored in the inherited value field.
     */
    public String getDisplayName() {
        return value;
    }

    /**
     * Setting the display name also changes equals and hashCode, since those read value.
     */
    public void setDisplayName(String displayName) {
        this.value = displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPhoneticGivenName() {
        return phoneticGivenName;
    }

    public void setPhoneticGivenName(String phoneticGivenName) {
        this.phoneticGivenName = phoneticGivenName;
    }

    public String getPhoneticMiddleName() {
        return phoneticMiddleName;
    }

    public void setPhoneticMiddleName(String phoneticMiddleName) {
        this.phoneticMiddleName = phoneticMiddleName;
    }

    public String getPhoneticFamilyName() {
        return phoneticFamilyName;
    }

    public void setPhoneticFamilyName(String phoneticFamilyName) {
        this.phoneticFamilyName = phoneticFamilyName;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * A non-null nickname makes ContactOperations add a Nickname row, even when every name part is
     * null and no name row is written.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
