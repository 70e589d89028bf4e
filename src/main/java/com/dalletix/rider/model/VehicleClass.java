/*
 * Vehicle class definition with id, code, description, a capacity range given by two doubles, a
 * fare, a minimum fare, an image URL and a user-loading flag. All fields are private and each has
 * a plain getter and setter with no checks. Until a setter runs, numbers read as 0 or 0.0, the
 * flag reads false and strings read null. Nothing here makes InitialCapacity stay at or below
 * FinalCapacity, or compares MinimumFare with VehicleFare.
 */
package com.dalletix.rider.model;

public class VehicleClass {

    private int VehicleClassId;

    private String VehicleClassCode;

    private String VehicleClassDescription;

    /**
     * Read with FinalCapacity as a pair of bounds; the setters accept any double, including
     * negative values or a lower bound above the upper one.
     */
    private double InitialCapacity;

    private double FinalCapacity;

    private double VehicleFare;

    private String ImageUrl;

    private boolean UserLoading;

    private double MinimumFare;

    public int getVehicleClassId() {
        return VehicleClassId;
    }

    public void setVehicleClassId(int VehicleClassId) {
        this.VehicleClassId = VehicleClassId;
    }

    public String getVehicleClassCode() {
        return VehicleClassCode;
    }

    public void setVehicleClassCode(String VehicleClassCode) {
        this.VehicleClassCode = VehicleClassCode;
    }

    public String getVehicleClassDescription() {
        return VehicleClassDescription;
    }

    public void setVehicleClassDescription(String VehicleClassDescription) {
        this.VehicleClassDescription = VehicleClassDescription;
    }

    public double getInitialCapacity() {
        return InitialCapacity;
    }

    public void setInitialCapacity(double InitialCapacity) {
        this.InitialCapacity = InitialCapacity;
    }

    public double getFinalCapacity() {
        return FinalCapacity;
    }

    public void setFinalCapacity(double FinalCapacity) {
        this.FinalCapacity = FinalCapacity;
    }

    public double getVehicleFare() {
        return VehicleFare;
    }

    public void setVehicleFare(double VehicleFare) {
        this.VehicleFare = VehicleFare;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String ImageUrl) {
        this.ImageUrl = ImageUrl;
    }

    /**
     * The boolean getter uses the is prefix, so bean-style readers see the property as
     * UserLoading.
     */
    public boolean isUserLoading() {
        return UserLoading;
    }

    public void setUserLoading(boolean UserLoading) {
        this.UserLoading = UserLoading;
    }

    public double getMinimumFare() {
        return MinimumFare;
    }

    public void setMinimumFare(double MinimumFare) {
        this.MinimumFare = MinimumFare;
    }
}
