/*
 * JPA entity for a login account in a realm, with its password stored as a Base64 salt and a
 * Base64 PBKDF2-SHA256 hash joined by a colon. setPassword produces that form, and the
 * four-argument constructor also goes through it. matchesPassword splits the stored form,
 * re-hashes the candidate with the stored salt and compares the two hashes, while stored values of
 * 15 characters or fewer are compared directly. JPA lifecycle callbacks set the creation and
 * modification times.
 */
package com.alvavia.mc;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;
import org.hibernate.validator.Pattern;

import unnamed.MessageStrings;

@Entity
@Table(name = "User")
public class User  implements  Serializable{

    @Column(name = "user_id")
    @Id
    @GeneratedValue
    private Long id;

    /**
     * The login id must be 4 to 15 word characters (letters, digits or underscore) and is unique
     * in the User table.
     */
    @NotNull @Length(min = 4, max = 15) @Pattern (regex = "^\\w*$", message = "not a valid login name")
    @Column(name="login_id", nullable =  false, unique = true)
    private String loginId;
    
    /** a random salt and the PBKDF2 hash of the password, both in Base64, or a password stored before they were hashed */
    @NotNull
    @Length(min = 4, max = 100)
    private String password;
    
    private String name;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ctime", nullable = false, updatable = false)
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "mtime", nullable = false)
    private Date modifiedDate;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {
            CascadeType.PERSIST, CascadeType.MERGE })
    @JoinColumn(name = "realm_id", nullable = false)
    @NotNull
    private Realm realm;

    public User() {
    }

    public User(Realm realm, String name, String password, String loginId) {
        this.realm = realm;
        this.name = name;
        this.setPassword(password);
        this.loginId = loginId;
    }

    public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setPassword(String password) {
		// Each call draws a fresh 16-byte salt, so setting the same password twice stores
		// different strings. A null password throws NullPointerException inside hash.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// The salt encodes to 24 Base64 characters and the 32-byte hash to 44, so the stored
		// string is 24 + 1 + 44 = 69 characters. That fits the 100 limit and exceeds the 15 that
		// matchesPassword treats as unhashed.
		this.password = Base64.getEncoder().encodeToString(salt) + ':' + hash(password, salt);
	}

	/** @return true if the given password is this user's password */
	public boolean matchesPassword(String password) {
		if (this.password.length() <= 15) {
			// stored before passwords were hashed
			return this.password.equals(password);
		}
		// Standard Base64 never contains a colon, so the split yields exactly the salt at index 0
		// and the hash at index 1.
		String[] saltAndHash = this.password.split(":");
		// Both sides are Base64 strings of equal length. MessageDigest.isEqual compares the whole
		// arrays rather than stopping at the first differing byte.
		return MessageDigest.isEqual(saltAndHash[1].getBytes(),
				hash(password, Base64.getDecoder().decode(saltAndHash[0])).getBytes());
	}

	private static String hash(String password, byte[] salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// Uses 10,000 iterations and a 256-bit key length, giving 32 bytes. Changing either
			// number would make every existing stored hash stop matching.
			byte[] hash = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			// A missing algorithm is rethrown unchecked, so setPassword and matchesPassword
			// declare no checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	public String getPassword() {
		return password;
	}

	public Long getId() {
        return id;
    }
	
	public String getLoginId() {
		return loginId;
	}

    /**
     * Unlike the other fields, the name's validation constraints sit on this getter: the name is
     * required and at most 100 characters.
     */
    @NotNull
    @Length(max = 100)
    public String getName() {
        return name;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
    
    public Realm getRealm() {
		return realm;
	}

    public void setName(String name) {
        this.name = name;
    }
    
    public void  setRealm(Realm realm) {
    	this.realm = realm; 
    }
    
	@PrePersist
    public void prePersist() {
        // On insert both times share one Date instance, and preUpdate later replaces modifiedDate.
        createdDate = new Date();
        modifiedDate = createdDate;
    }

    @PreUpdate
    public void preUpdate() {
        modifiedDate = new Date();
    }


    @Override
    public String toString() {
        return MessageStrings.get("") + loginId + MessageStrings.get("");
    }

}
