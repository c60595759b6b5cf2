/*
 * Data holder for one published version as the update server describes it. Gson fills it from the
 * check response by field name, so the field names must match the JSON keys. ver is compared with
 * the installed version, dwn and mirror choose where to download from, md5 is checked against the
 * downloaded bytes, and tam is logged.
 */
package br.com.ixvarix.update;

import java.io.Serializable;
import java.util.Date;

public class GtiUpdateVersaoInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ver;
    private int major;
    private int minor;
    private int patch;
    /**
     * Parsed with the date pattern set in the verifier's Gson.
     */
    private Date pub;
    /**
     * Added to the fixed download path on the update host, or used as the whole request path when
     * mirror is set.
     */
    private String dwn;
    /**
     * Host to download from instead of the update server. It is used only when it passes the
     * isNotBlank check.
     */
    private String mirror;
    private String arq;
    private String tp;
    private int tam;
    /**
     * Expected checksum as 32 lowercase hex characters, compared exactly with the computed one.
     */
    private String md5;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getPatch() {
        return patch;
    }

    public void setPatch(int patch) {
        this.patch = patch;
    }

    public Date getPub() {
        return pub;
    }

    public void setPub(Date pub) {
        this.pub = pub;
    }

    public String getDwn() {
        return dwn;
    }

    public void setDwn(String dwn) {
        this.dwn = dwn;
    }

    public String getMirror() {
        return mirror;
    }

    public void setMirror(String mirror) {
        this.mirror = mirror;
    }

    public String getArq() {
        return arq;
    }

    public void setArq(String arq) {
        this.arq = arq;
    }

    public String getTp() {
        return tp;
    }

    public void setTp(String tp) {
        this.tp = tp;
    }

    public int getTam() {
        return tam;
    }

    public void setTam(int tam) {
        this.tam = tam;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
