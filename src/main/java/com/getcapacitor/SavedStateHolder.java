/*
 * Holds one owner's saved-state controller, created at construction, and drives it through attach,
 * restore and save; the attached flag lets restore attach by itself when needed.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

/** Saved-state attach, restore and save of one owner. */
public final class SavedStateHolder {

    public SavedStateRegistryOwner owner;
    public SavedStateRegistryController controller;
    public boolean attached;

    public SavedStateHolder(SavedStateRegistryOwner owner) {
        this.owner = owner;
        controller = SavedStateRegistryController.create(owner);
    }

    public void attach() {
        controller.performAttach();
        attached = true;
    }

    public void restore(Bundle stateBundle) {
        // The controller must be attached before performRestore; the flag skips attach when it
        // already ran.
        if (!attached) {
            attach();
        }
        controller.performRestore(stateBundle);
    }

    /**
     * Writes the registry's state into outBundle.
     */
    public void save(Bundle outBundle) {
        controller.performSave(outBundle);
    }
}
