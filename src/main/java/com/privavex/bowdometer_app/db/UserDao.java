/*
 * Declares access to the user table: reading every user row as a list, and inserting one user,
 * with a conflicting row skipped rather than replaced.
 */
package com.privavex.bowdometer_app.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface UserDao {

  @Query("SELECT * FROM user")
  List<UserModel> getAll();

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  long insert(UserModel newUser);

}
