/*
 * Sets up Spring Security with two in-memory accounts and one request rule that leaves the exact
 * path /api open while every other request must authenticate.
 */
package com.fensaro.integration_field_mapper.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class SpringSecurityConfig extends WebSecurityConfigurerAdapter {

	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {

		// storing credentials in-memory
		PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();
		// One builder serves both accounts, but each chain sets username, password and roles again
		// before build, so admin ends up with exactly USER and ADMIN.
		User.UserBuilder userBuilder = User.builder();
		UserDetails user = userBuilder.username("user")
				.password(encoder.encode("password"))
				.roles("USER")
				.build();
		UserDetails admin = userBuilder.username("admin")
				.password(encoder.encode("password"))
				.roles("USER", "ADMIN")
				.build();
		auth.inMemoryAuthentication().withUser(user).withUser(admin);
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// antMatchers("/api") matches only that exact path, which is where the controller's POST
		// lands, so uploads need no login, and with CSRF off the POST is accepted without a token.
		http.authorizeRequests().antMatchers("/api").permitAll().anyRequest().authenticated().and().csrf().disable();
	}

}
