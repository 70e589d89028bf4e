/*
 * Public-field record of one vehicle: ids, plate, name, year, license, insurance and certificate
 * numbers with expiry dates and image URLs. Brand, class and status are each kept twice, as a
 * numeric id and as a nested object, and nothing here keeps the two in agreement.
 */
package com.dalletix.rider.model;

public class Vehicle {
    public String VehicleLicenseExpiration;
    public String InsurancePolicyURL;
    public String PlateNumber;
    public int VehicleClassId;
    public VehicleClass VehicleClass;
    public String InsurancePolicyExpiration;
    public String Observation;
    public String VehicleName;
    public String VehicleLicenseImageURL;
    public long VehicleId;
    public int VehicleBrandId;
    public VehicleBrand VehicleBrand;
    public String PurchaseDate;
    public short StatusDriverVehicleId;
    public StatusDriverVehicle StatusDriverVehicle;
    public String StatusChangeUserId;
    public String VehicleCertificateImageURL;
    public String VehicleCertificateNumber;
    /**
     * The year field keeps the spelling VericleYear; anything mapped by field name must use it.
     */
    public int VericleYear;
    public String InsurancePolicyNumber;
    public String VehicleLicenseNumber;
    public String SidePhotoVehicleURL;
    public long DriverId;
}
