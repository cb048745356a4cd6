package com.elravo.giads.mediators.gi;

/**
 * Inhouse mediator state
 */
public enum MediatorState {
    /*
               Mediator inited state
       Mediator ready and can be used
      Mediator error condition or hard to proceed
    Mediator preparing state
    */
    INITED, READY, FAILED, LOADING
}
