package com.privavex.bowdometer_app.db;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import java.util.List;

/**
 * Gives the UI the stored users. Both calls run on the caller's thread, so callers use a
 * background thread. The DAO comes from the Application context, so it holds no Activity.
 */
public class UserViewModel extends AndroidViewModel {
    private UserDao userDao;

    public UserViewModel(Application application) {
        super(application);
        userDao = AppDatabase.getDatabase(application).userDao();
    }

    public List<UserModel> getAll() {
        return userDao.getAll();
    }

    public void insert(UserModel user) {
        userDao.insert(user);
    }
}
