/*
 * Plain mutable holder for one arrow's fields. material is an ArrowType, which ArrowTypeConverter
 * maps to and from integers.
 */
package com.privavex.bowdometer_app.db;

public class ArrowModel {

    public long id;

    public long userTid;

    public String manufacturer;

    public String model;

    public float lengthInInches;

    public int spine;

    public String weightInGrains;

    public ArrowType material;

    public String description;

}
