/*
 * Data holder pairing a numeric dispute category id with its text.
 */
package com.dalletix.rider.model;

/**
 * A dispute category.
 */
public class DisputeType {
    public int DisputeTypeId;
    public String DisputeTypeDescription;
}
