// Stand-in for a sign-in service's credential base type.
package helpers

abstract class CredentialValue(val type: String)
