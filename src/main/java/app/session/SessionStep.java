/*
 * Steps a session operation can be in, with NONE meaning no step.
 */
package app.session;

public enum SessionStep {
  NONE,
  CAPTURE,
  ADOPT,
  INJECT,
  SWITCH,
  SIGN_OUT
}
