/*
 * Stores named setting values as JPA entities, either global (null user) or tied to one user.
 * Lifecycle callbacks fill in the creation and modification timestamps. The static finders run
 * queries whose text comes from MessageStrings and bind parameters by position: name alone, or
 * user then name. The name column is not updatable, so changing a setting means editing its value,
 * and preUpdate then stamps a new modification time.
 */
package com.alvavia.mc;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;

import unnamed.MessageStrings;

@Table(name = "Settings")
@Entity
public class Settings {
    @Id
    @GeneratedValue
    @Column(name = "settings_id")
    private Long id;

    @NotNull
    @Length(max = 100)
    @Column(name = "name", nullable = false, updatable = false)
    private String name;

    @NotNull
    @Length(max = 3000)
    private String value;

    /**
     * Optional owning user. Persist and merge cascade to it, so saving a setting with a new or
     * detached user also persists or merges that user.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST,
	    CascadeType.MERGE })
    @JoinColumn(name = "user_id", nullable = true)
    private User user;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ctime", nullable = false, updatable = false)
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "mtime", nullable = false)
    private Date modifiedDate;

    public Settings() {
    }

    public Settings(String name, String value) {
	this(name, null, value);
    }

    public Settings(String name, User user, String value) {
	this.name = name;
	this.user = user;
	this.value = value;
    }

    /**
     * Returns the single matching setting, or null when the query finds no row. Other failures
     * propagate to the caller, such as NonUniqueResultException when several rows match.
     */
    public static Settings findByNameOpt(EntityManager em, String name) {
	try {
	    Query q = em.createQuery(MessageStrings.get(""));
	    return (Settings) q.setParameter(1, name).getSingleResult();
	} catch (NoResultException e) {
	    return null;
	}
    }

    /**
     * Returns every row matching the user and name, or an empty list when none match. The raw
     * result list is returned unchecked as List<Settings>.
     */
    public static List<Settings> findByUserAndName(EntityManager em, User user,
	    String name) {
	return em.createQuery(MessageStrings.get(""))
		.setParameter(1, user).setParameter(2, name).getResultList();
    }

    public Long getId() {
	return id;
    }

    public User getUser() {
	return user;
    }

    public String getValue() {
	return value;
    }

    public void setValue(String value) {
	this.value = value;
    }

    public Date getCreatedDate() {
	return createdDate;
    }

    public Date getModifiedDate() {
	return modifiedDate;
    }

    public void setUser(User user) {
	this.user = user;
    }

    public String getName() {
	return name;
    }

    @Override
    public String toString() {
	return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
		.append(MessageStrings.get(""), getName())
		.append(MessageStrings.get(""), getUser())
		.append(MessageStrings.get(""), getValue()).toString();
    }

    // ===========================================================
    // Callbacks
    // ===========================================================

    @PrePersist
    public void prePersist() {
	// On insert both timestamps share one Date instance, so they are equal. preUpdate later
	// replaces modifiedDate with a new object.
	createdDate = new Date();
	modifiedDate = createdDate;
    }

    @PreUpdate
    public void preUpdate() {
	modifiedDate = new Date();
    }

}
