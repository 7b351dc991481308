/*
 * Plain mutable holder for one bow's fields. bow is a BowType, which BowTypeConverter maps to
 * integers.
 */
package com.privavex.bowdometer_app.db;

public class BowModel {

    public long id;

    public long userTid;

    public String manufacturer;

    public String model;

    public BowType bow;

    public String description;

}
