package com.ralvirex.premium.taxipro.model.respsonses;

/**
 * A new account signs the user in, so the reply carries the same fields as LoginResponse. A class
 * of its own, so that it is queued apart from login requests.
 */
public class RegisterResponse extends LoginResponse
{
}
