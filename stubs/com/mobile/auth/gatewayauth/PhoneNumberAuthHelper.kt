// Stands in for the Aliyun number-auth SDK (sign-in): only the types the app names; it never yields a token.
package com.mobile.auth.gatewayauth

class PhoneNumberAuthHelper private constructor()

interface TokenResultListener
