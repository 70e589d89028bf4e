package com.dalletix.rider.model;

/**
 * A help or rules document; DocumentText is HTML.
 */
public class Document {
    public int DocumentTypeId;
    public String DocumentTitle;
    public String DocumentText;
}
