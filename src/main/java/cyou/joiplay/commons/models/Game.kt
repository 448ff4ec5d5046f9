/*
 * Holds the game id that names saved gamepad layouts.
 */
package cyou.joiplay.commons.models

class Game(var id: String)
