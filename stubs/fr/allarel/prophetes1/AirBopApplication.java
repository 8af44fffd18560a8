package fr.allarel.prophetes1;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging client's Application base, which no registry serves. It
 * adds nothing to Application: no device registers for push messages.
 */
public class AirBopApplication extends Application {
}
