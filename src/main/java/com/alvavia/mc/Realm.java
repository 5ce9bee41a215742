/*
 * JPA and Seam entity for a named realm that users belong to. The database generates the id, and
 * the name is required and at most 100 characters.
 */
package com.alvavia.mc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;
import org.jboss.seam.annotations.Name;

import unnamed.MessageStrings;

@Entity
@Table(name = "Realm")
@Name("Realm")
public class Realm {

    @Column(name = "realm_id")
    @Id
    @GeneratedValue
    private Long id;

    @Length(max = 100)
    @NotNull
    private String name;

    /**
     * No-argument constructor that JPA uses to build instances from loaded rows.
     */
    public Realm() {
    }
    
    public Realm(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        // Puts a message string in front of the name. A null name appears as the text "null"
        // through string concatenation.
        return MessageStrings.get("")
                + name;
    }
}
