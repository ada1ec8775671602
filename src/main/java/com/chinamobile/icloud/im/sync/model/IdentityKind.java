/*
 * Identity entry that keeps the identity string in the inherited value, together with a content
 * item type and a namespace. Both extra fields take part in hashing and in equality. Each is
 * compared safely when null: two nulls match, and one null does not.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * DataKind for IDENTITY of contacts.
 */
public class IdentityKind extends DataKind {

    // 与Identity相关联的内容类型
    String contentItemType;

    /**
     * 类型的名字空间
     */
    String namespace;

    public String getContentItemType() {
        return contentItemType;
    }

    public String getIdentity() {
        return value;
    }

    public void setIdentity(String identity) {
        this.value = identity;
    }

    public void setContentItemType(String contentItemType) {
        this.contentItemType = contentItemType;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public int hashCode() {
        // Each non-null field adds its hash to the parent hash, and a null field adds nothing.
        // Equal objects therefore get equal hashes.
        int hashcode = super.hashCode();
        if (namespace != null) {
            hashcode += namespace.hashCode();
        }
        if (contentItemType != null) {
            hashcode += contentItemType.hashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof IdentityKind))
            return false;

        IdentityKind ik = (IdentityKind) o;
        // A non-null type must equal the other type. The next check rejects a null type when the
        // other side has one.
        if (this.contentItemType != null
                && !this.contentItemType.equals(ik.contentItemType))
            return false;
        if (this.contentItemType == null && ik.contentItemType != null)
            return false;
        // namespace is compared the same way.
        if (this.namespace == null ? ik.namespace != null : !this.namespace.equals(ik.namespace))
            return false;
        // The parent comparison runs only after both local fields have matched.
        return super.equals(ik);
    }
}
