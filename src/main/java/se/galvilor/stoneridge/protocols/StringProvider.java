package se.galvilor.stoneridge.protocols;

/**
 * An interface that can be implemented by clients that need to provide
 * strings on demand.
 */
public interface StringProvider {

    /**
     * @return Undecoded message string
     */
    String getUndecodedStringMessage();

    /**
     * @return String describing cards of Workshop type
     */
    String getWorkshopCardString();

    /**
     * @return String describing cards of Driver type
     */
    String getDriverCardString();

    /**
     * @return String describing cards of ControlCard type
     */
    String getControlCardString();

    /**
     * @return String describing cards of CompanyCard type
     */
    String getCompanyCardString();

    /**
     * @return String describing cards of Manufacturing type
     */
    String getManufacturingCardString();

    /**
     * @return String describing type VehicleUnit
     */
    String getVehicleUnitString();

    /**
     * @return String describing type NoCard
     */
    String getNoCardString();

    /**
     * @return String describing type Unknown
     */
    String getUnknownString();

    /**
     * @param countryCode The Country Code for the country that should be returned
     * @return String used to represent the corresponding country code.
     */
    String getCountryName(byte countryCode);

    /**
     * @return String describing type MotionSensor
     */
    String getMotionSensorString();
    
}
