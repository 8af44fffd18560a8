package fr.allarel.prophetes1;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType { STREAM }
