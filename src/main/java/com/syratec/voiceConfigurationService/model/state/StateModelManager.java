/*
 * Lazily creates one shared holder of state models, filled with the registration add and
 * registration delete models, and hands that list to callers.
 */
package com.syratec.voiceConfigurationService.model.state;

import java.util.ArrayList;

//
//  StateModelManager.java
//  Voice Configuration Service, manager class for state models
//
public class StateModelManager {
  private static volatile StateModelManager stateModelManager;

  private ArrayList<StateModelInterface> stateModels = new ArrayList<>();

  private StateModelManager () {
    stateModels.add(new StateRegistrationAddModel());
    stateModels.add(new StateRegistrationDeleteModel());
    }
 
  /**
   * Double-checked locking: the volatile field lets the unlocked first check see a fully built
   * instance. The second check inside the lock stops two threads that both passed the first check
   * from each building one.
   */
  public static StateModelManager getInstance() {
    if (stateModelManager == null) {
              synchronized(StateModelManager.class) {
                  if (stateModelManager == null) {
                      stateModelManager = new StateModelManager();
                  }
              }
          }
          return stateModelManager;
      }

  /**
   * Returns the field itself, so any change a caller makes to the list is seen by every other
   * caller.
   */
  public ArrayList<StateModelInterface> getModels() {
    return stateModels;
  }
}
