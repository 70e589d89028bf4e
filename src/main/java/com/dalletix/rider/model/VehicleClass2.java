package com.dalletix.rider.model;

/**
 * Display item for a vehicle class choice, holding code, image URL, fare and a checked flag. The
 * no-argument constructor leaves strings null, the fare 0.0 and Checked false; the four-argument
 * one sets all fields at once. Getters and setters store and return values with no checks.
 */
public class VehicleClass2{
    private boolean Checked;
    private String ImageUrl;
    private String VehicleClassCode;
    private double VehicleFare;
    public VehicleClass2(){

    }
    /**
     * Arguments come in the order code, image URL, fare, checked, which differs from the field
     * order, so callers must follow this signature.
     */
    public VehicleClass2(String VehicleClassCode,String ImageUrl,double VehicleFare,boolean Checked){
        this.ImageUrl=ImageUrl;
        this.VehicleClassCode=VehicleClassCode;
        this.VehicleFare=VehicleFare;
        this.Checked=Checked;
    }

    /**
     * The boolean getter uses the get prefix instead of is, so callers read the flag as
     * getChecked.
     */
    public boolean getChecked() {
        return Checked;
    }

    public void setChecked(boolean Checked) {
        this.Checked = Checked;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String ImageUrl) {
        this.ImageUrl = ImageUrl;
    }

    public String getVehicleClassCode() {
        return VehicleClassCode;
    }

    public void setVehicleClassCode(String VehicleClassCode) {
        this.VehicleClassCode = VehicleClassCode;
    }

    public double getVehicleFare() {
        return VehicleFare;
    }

    public void setVehicleFare(double VehicleFare) {
        this.VehicleFare = VehicleFare;
    }
}
