/*
 * Declares a subscription helper class with no members or state.
 */
package application.core.account

class DesktopSubscriptionHelper
