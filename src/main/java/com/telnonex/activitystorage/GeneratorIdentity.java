/*
 * Holds a generator's identity as fixed fields: serial, platform, brand and model numbers and
 * fsuuid. GenStore.getGeneratorByIdentity treats a brandId or modelId of -1 as unrestricted.
 * toString prints every field.
 */
package com.telnonex.activitystorage;

public class GeneratorIdentity {
    public final String serial;
    public final int    hwPlatformId;   // PlatformId*
    public final int    brandId;        // ProdConfig*
    public final int    modelId;        // ProdOtherInfo*
    public final long   fsuuid;

    public GeneratorIdentity(String serial, int hwPlatformId, int brandId, int modelId, long fsuuid) {
        this.serial = serial;
        this.hwPlatformId = hwPlatformId;
        this.brandId = brandId;
        this.modelId = modelId;
        this.fsuuid = fsuuid;
    }
    @Override
    public String toString() {
        return "serial=" + serial + ",hwPlatformId=" + hwPlatformId + ",brandId=" + brandId + ",modelId=" + modelId + ",uuidFs=" + fsuuid;
    }
}
