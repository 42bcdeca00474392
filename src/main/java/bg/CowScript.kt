package bg

/** The milking subscript that a cow's ScriptCowController runs. */
class CowScript
