/*
 * Organization entry that keeps the company in the inherited value and adds eight descriptive
 * strings. toString produces a semicolon-separated company;department;title line and escapes any
 * semicolons inside the values. hashCode and equals both cover the parent fields and all eight
 * local fields, so the two stay consistent.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * DataKind for ORGANIZATIONS of contacts.
 */
public class OrganizationKind extends DataKind {

    // 标签
    String label;

    // 职称名字
    String title;

    // 部门名字
    String department;

    // 工作描述
    String jobDescription;

    String symbol;

    // 公司名称的音标表示
    String phoneticName;

    // 办公室地点
    String officeLocation;

    // 音标名称的风格
    String phoneticNameStyle;

    public String getCompany() {
        return value;
    }

    public void setCompany(String company) {
        this.value = company;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public void setOfficeLocation(String officeLocation) {
        this.officeLocation = officeLocation;
    }

    public String getPhoneticNameStyle() {
        return phoneticNameStyle;
    }

    public void setPhoneticNameStyle(String phoneticNameStyle) {
        this.phoneticNameStyle = phoneticNameStyle;
    }

    @Override
    public String toString() {
        // The company and the department are always followed by a separator, and the title is not.
        // For example, company "A;B", a null department and title "CTO" give A\;B;;CTO. If all
        // three are null the result is ";;".
        StringBuffer buffer = new StringBuffer();
        append(buffer, value, true);
        append(buffer, department, true);
        append(buffer, title, false);
        return buffer.toString();
    }

    /**
     * Each ";" inside the value gets a backslash in front of it. The separator is still written
     * when the value is null, so field positions stay fixed.
     */
    public static void append(StringBuffer buffer, String value, boolean additional) {
        if (value != null) {
            buffer.append(value.replace(";", "\\;"));
        }
        if (additional) {
            buffer.append(";");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Each field is folded in with result = 31 * result + hash, where a null field counts as
        // 0. Changing the field order changes the hash.
        int result = super.hashCode();
        result = prime * result + ((department == null) ? 0 : department.hashCode());
        result = prime * result + ((jobDescription == null) ? 0 : jobDescription.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((officeLocation == null) ? 0 : officeLocation.hashCode());
        result = prime * result + ((phoneticName == null) ? 0 : phoneticName.hashCode());
        result = prime * result + ((phoneticNameStyle == null) ? 0 : phoneticNameStyle.hashCode());
        result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Subclasses of OrganizationKind also pass this check.
        if (o == null || !(o instanceof OrganizationKind))
            return false;
        OrganizationKind ok = (OrganizationKind) o;
        // The inherited company and type, then each of the eight fields declared in this class,
        // compared null-safe: two nulls match, one null does not.
        return super.equals(ok)
                && (department == null ? ok.department == null : department.equals(ok.department))
                && (jobDescription == null ? ok.jobDescription == null : jobDescription
                        .equals(ok.jobDescription))
                && (label == null ? ok.label == null : label.equals(ok.label))
                && (officeLocation == null ? ok.officeLocation == null : officeLocation
                        .equals(ok.officeLocation))
                && (phoneticName == null ? ok.phoneticName == null : phoneticName
                        .equals(ok.phoneticName))
                && (phoneticNameStyle == null ? ok.phoneticNameStyle == null : phoneticNameStyle
                        .equals(ok.phoneticNameStyle))
                && (symbol == null ? ok.symbol == null : symbol.equals(ok.symbol))
                && (title == null ? ok.title == null : title.equals(ok.title));
    }

}
