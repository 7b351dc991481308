/*
 * Maps one row of the shot table onto public fields named for its snake_case columns, and orders
 * shots by their shot number.
 */
package com.privavex.bowdometer_app.db;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Calendar;

@Entity(tableName = "shot")
public class ShotModel implements Comparable<ShotModel> {
  @PrimaryKey(autoGenerate = true)
  public long id;

  @ColumnInfo(name = "device_id")
  public long deviceId;

  @ColumnInfo(name = "session_tid")
  public long sessionTid;

  @ColumnInfo(name = "shot_id")
  public int shotId;

  public Calendar date;

  @ColumnInfo(name = "calibration_threshold")
  public int calibrationThreshold;

  @ColumnInfo(name = "toxon_scale")
  public float toxonScale;

  @ColumnInfo(name = "orientation_x")
  public float orientationX;

  @ColumnInfo(name = "orientation_y")
  public float orientationY;

  @ColumnInfo(name = "orientation_z")
  public float orientationZ;

  /**
   * Sorts ascending by shotId: shot 3 against shot 7 gives -4, so 3 comes first, and equal numbers
   * compare as 0.
   */
  @Override
  public int compareTo(ShotModel o) {
    return this.shotId - o.shotId;
  }
}
