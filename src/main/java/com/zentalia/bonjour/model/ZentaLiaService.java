/*
 * Holds one discovered service as it gathers data through three DNS-SD stages: browse fields fixed
 * at creation, resolve results (host, port, TXT), then the address query results with ip, uuid,
 * security, bootid and a timestamp. Instances are made only through Builder; its copy constructor
 * lets each stage start from the previous record and add its own fields, producing a new object
 * instead of editing the old one. Reference fields such as the TXT map and rdata array pass by
 * reference through every copy.
 */
package com.zentalia.bonjour.model;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * 封装resolve和queryRecord的数据
 */
public class ZentaLiaService {
    /**
     * Shared formatter used only by toString to print time.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // for browse
    private final int flags;
    /**
     * Browse fields are final here and in Builder, set once by the Builder constructors.
     */
    private final int ifIndex;
    private final String serviceName;
    private final String regType;
    private final String domain;

    // for resolve
    private String fullName;
    /**
     * Resolve fields stay null or 0 until a Builder sets them; BonjourManager queries by hostName
     * and compares port between records.
     */
    private String hostName;
    private int port;
    private Map<String, String> txtRecord;

    // for queryRecord
    private int rrtype;
    private int rrclass;
    /**
     * Raw answer bytes from the address query; passed back as they are when a record is
     * reconfirmed.
     */
    private byte[] rdata;
    private int ttl;

    // extra
    private String ip;
    /**
     * Registry key and offline-message code in BonjourManager; resolve sets it to an empty string
     * when TXT has no uuid.
     */
    private String uuid;

    // from TXTRecord Map
    private String security;
    private String bootid;

    // 记录时间
    private Date time;

    /**
     * Copies every Builder field; the map and array references are shared with the Builder, not
     * duplicated.
     */
    protected ZentaLiaService(Builder builder) {
        flags = builder.flags;
        ifIndex = builder.ifIndex;
        serviceName = builder.serviceName;
        regType = builder.regType;
        domain = builder.domain;
        fullName = builder.fullName;
        hostName = builder.hostName;
        port = builder.port;
        txtRecord = builder.txtRecord;
        rrtype = builder.rrtype;
        rrclass = builder.rrclass;
        rdata = builder.rdata;
        ttl = builder.ttl;
        ip = builder.ip;
        uuid = builder.uuid;
        security = builder.security;
        bootid = builder.bootid;
        time = builder.time;
    }

    public int getFlags() {
        return flags;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRegType() {
        return regType;
    }

    public String getDomain() {
        return domain;
    }

    public String getFullName() {
        return fullName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public int getRrtype() {
        return rrtype;
    }

    public int getRrclass() {
        return rrclass;
    }

    public byte[] getRdata() {
        // Returns the internal array itself, so changing it changes this record and every copy
        // built from it.
        return rdata;
    }

    public String getIp() {
        return ip;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSecurity() {
        return security;
    }

    public String getBootid() {
        return bootid;
    }

    /**
     * Prints every stored field except security and bootid; rdata shows as its byte list and time
     * through DATE_FORMAT, or null when unset.
     */
    @Override
    public String toString() {
        return " ZentaLiaService{" +
                "flags=" + flags +
                ", ifIndex=" + ifIndex +
                ", serviceName='" + serviceName + '\'' +
                ", regType='" + regType + '\'' +
                ", domain='" + domain + '\'' +
                ", fullName='" + fullName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", port=" + port +
                ", txtRecord=" + txtRecord +
                ", rrtype=" + rrtype +
                ", rrclass=" + rrclass +
                ", rdata=" + Arrays.toString(rdata) +
                ", ttl=" + ttl +
                ", ip='" + ip + '\'' +
                ", uuid='" + uuid + '\'' +
                ", time=" + (time == null ? "null" : DATE_FORMAT.format(time)) +
                "} ";
    }

    /**
     * Mutable accumulator whose setters return this for chaining; build() takes the current values
     * into a new ZentaLiaService, so one Builder can produce several records.
     */
    public static class Builder {
        // for browse
        private final int flags;
        private final int ifIndex;
        private final String serviceName;
        private final String regType;
        private final String domain;

        // for resolve
        private String fullName;
        private String hostName;
        private int port;
        private Map<String, String> txtRecord;

        // for queryRecord
        private int rrtype;
        private int rrclass;
        private byte[] rdata;
        private int ttl;

        // extra
        private String ip;
        private String uuid;

        // from TXTRecord Map
        private String security;
        private String bootid;

        // 记录时间
        private Date time;

        /**
         * Starting point for a browse result; every later field stays null or 0 until a setter
         * runs.
         */
        public Builder(int flags, int ifIndex, String serviceName, String regType, String domain) {
            this.flags = flags;
            this.ifIndex = ifIndex;
            this.serviceName = serviceName;
            this.regType = regType;
            this.domain = domain;
        }

        /**
         * Copies every field of an existing record, reading its private fields directly, so
         * setters only overwrite what the next stage learned; resolve and query results are
         * layered on the browse record this way.
         */
        public Builder(ZentaLiaService service) {
            this.flags = service.flags;
            this.ifIndex = service.ifIndex;
            this.serviceName = service.serviceName;
            this.regType = service.regType;
            this.domain = service.domain;

            this.fullName = service.fullName;
            this.hostName = service.hostName;
            this.port = service.port;
            // The TXT map reference is shared with the source record.
            this.txtRecord = service.txtRecord;

            this.rrtype = service.rrtype;
            this.rrclass = service.rrclass;
            this.rdata = service.rdata;
            this.ttl = service.ttl;

            this.ip = service.ip;
            this.uuid = service.uuid;

            this.security = service.security;
            this.bootid = service.bootid;

            this.time = service.time;
        }

        public Builder setFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder setHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setTxtRecord(Map<String, String> txtRecord) {
            this.txtRecord = txtRecord;
            return this;
        }

        public Builder setRrtype(int rrtype) {
            this.rrtype = rrtype;
            return this;
        }

        public Builder setRrclass(int rrclass) {
            this.rrclass = rrclass;
            return this;
        }

        public Builder setRdata(byte[] rdata) {
            this.rdata = rdata;
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setSecurity(String security) {
            this.security = security;
            return this;
        }

        public Builder setBootid(String bootid) {
            this.bootid = bootid;
            return this;
        }

        /**
         * BonjourManager sets this to the moment the address query was answered.
         */
        public Builder setTime(Date time) {
            this.time = time;
            return this;
        }

        public ZentaLiaService build() {
            // Later setter calls do not change records already built, since the constructor copies
            // the values at this point.
            return new ZentaLiaService(this);
        }
    }
}
