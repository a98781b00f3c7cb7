// Stand-in for the payment app's SDK (not served): the currencies a payment can be made in.
package com.fenlalio.glasssdk;

public enum Currency { BGN, EUR, USD, GBP }
