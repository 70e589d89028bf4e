package com.dalletix.rider.model;

/**
 * Bootstrap answer: the API base URL of each environment and the flag that picks one
 * ("p" production, "h" homologation, anything else development).
 */
public class Enterprise2 {
    public String ProductionFlag;
    public String DevelopmentUrl;
    public String HomologationUrl;
    public String ProductionUrl;
    public String ImageRiderAPPURL;
}
