/*
 * Holds one ad response as five fields: adapter class name, response id, extras bundle, loaded ad
 * source info and a list of ad source responses. Instances are built once and never changed.
 * Equality, hash and text form all cover the same five fields, so two instances built from equal
 * parts compare equal and hash alike. Adapter name, response id and loaded source info may be
 * null. Extras and the response list may not.
 */
package unnamed;

import android.os.Bundle;

import java.util.List;

public final class AdResponseInfo {
    public final String adapterClassName;
    public final String responseId;
    public final Bundle responseExtras;
    public final LoadedAdSourceInfo loadedAdSourceResponseInfo;
    public final List adSourceResponses;

    /**
     * The getClass calls throw NullPointerException when extras or the response list is null. That
     * lets hashCode call their hashCode without a null check.
     */
    public AdResponseInfo(String adapterClassName, String responseId, Bundle responseExtras, LoadedAdSourceInfo loadedAdSourceResponseInfo, List adSourceResponses) {
        responseExtras.getClass();
        adSourceResponses.getClass();
        this.adapterClassName = adapterClassName;
        this.responseId = responseId;
        this.responseExtras = responseExtras;
        this.loadedAdSourceResponseInfo = loadedAdSourceResponseInfo;
        this.adSourceResponses = adSourceResponses;
    }

    /**
     * Compares all five fields in declaration order through Objects2.equal and stops at the first
     * mismatch.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdResponseInfo)) {
            return false;
        }
        AdResponseInfo other = (AdResponseInfo) obj;
        if (!Objects2.equal(this.adapterClassName, other.adapterClassName)) {
            return false;
        }
        if (!Objects2.equal(this.responseId, other.responseId)) {
            return false;
        }
        if (!Objects2.equal(this.responseExtras, other.responseExtras)) {
            return false;
        }
        if (!Objects2.equal(this.loadedAdSourceResponseInfo, other.loadedAdSourceResponseInfo)) {
            return false;
        }
        if (!Objects2.equal(this.adSourceResponses, other.adSourceResponses)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the usual 31-multiplier chain, ((((a*31 + b)*31 + c)*31 + d)*31 + e). A null adapter
     * name, id or loaded source info counts as 0, so an object with all three null hashes to
     * (extras.hashCode()*31*31 + list.hashCode()).
     */
    @Override
    public final int hashCode() {
        String adapterClassName = this.adapterClassName;
        int hashA = (adapterClassName == null ? 0 : adapterClassName.hashCode()) * 31;
        String responseId = this.responseId;
        int hashB = (hashA + (responseId == null ? 0 : responseId.hashCode())) * 31;
        int hashC = (this.responseExtras.hashCode() + hashB) * 31;
        LoadedAdSourceInfo loadedAdSourceResponseInfo = this.loadedAdSourceResponseInfo;
        int hashD = (hashC + (loadedAdSourceResponseInfo != null ? loadedAdSourceResponseInfo.hashCode() : 0)) * 31;
        return this.adSourceResponses.hashCode() + hashD;
    }

    /**
     * The text begins with "ResponseInfo(" and lists each field as name=value.
     */
    @Override
    public final String toString() {
        return StringUtils.concat("ResponseInfo(adapterClassName=", this.adapterClassName, ", responseId=", this.responseId, ", responseExtras=").append(this.responseExtras).append(", loadedAdSourceResponseInfo=").append(this.loadedAdSourceResponseInfo).append(", adSourceResponses=").append(this.adSourceResponses).append(")").toString();
    }
}
