/*
 * Reads one nation code byte and then a 14-byte code-page-prefixed registration number, so it
 * consumes 15 bytes in that order.
 */
package se.galvilor.stoneridge.protocols.data;

import java.io.IOException;
import java.io.Serializable;

public final class VehicleRegistrationIdentification implements Serializable {

    private static final long serialVersionUID = 4411479494713657297L;

    private static final int VEHICLE_REG_NUMBER_SIZE = 14;

    private final NationNumeric vehicleRegistrationNation;

    private final String vehicleRegistrationNumber;

    VehicleRegistrationIdentification(final PrimitiveReader primitiveReader) throws IOException, InvalidDataFormatException {

        vehicleRegistrationNation = primitiveReader.readNationNumeric();

        // This field holds 1 code-page byte followed by 13 text bytes.
        vehicleRegistrationNumber = primitiveReader.readIsoString(VEHICLE_REG_NUMBER_SIZE);

    }

    public NationNumeric getVehicleRegistrationNation() {

        return vehicleRegistrationNation;
    }

    public String getVehicleRegistrationNumber() {

        return vehicleRegistrationNumber;
    }
}
