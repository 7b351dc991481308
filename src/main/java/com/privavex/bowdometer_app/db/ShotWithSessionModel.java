/*
 * Pairs an embedded shot with the session rows whose id equals that shot's session_tid.
 */
package com.privavex.bowdometer_app.db;

import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Relation;

import java.util.List;

public class ShotWithSessionModel {

  @Embedded
  public ShotModel shot;

  @Relation(
      parentColumn = "session_tid", entityColumn = "id"
  )
  public List<SessionModel> session;
}
