/*
 * Works through GreenDaoUtil with a fresh singleton for each test. The user table keeps one row
 * per project and name: repeating an insert adds nothing, while the same name in another project
 * is a separate row. chooseInsertToNameTable keeps one row per user for the same project and
 * attribute. A later call replaces that row's content and leaves other users' rows alone.
 */
package com.example.a7invensun.aseeglasses.utils;

import static org.junit.Assert.assertEquals;

import com.example.a7invensun.aseeglasses.bean.daobean.NameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Participants and their attributes in the database. */
@RunWith(RobolectricTestRunner.class)
public class GreenDaoUtilTest {

    private GreenDaoUtil dao;

    @Before
    public void setUp() throws Exception {
        // The singleton of an earlier test holds that test's application.
        Field instance = GreenDaoUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        dao = GreenDaoUtil.getInstance();
    }

    @Test
    public void aUserIsStoredOncePerProject() {
        dao.insertToUserTable(user("p1", "bob"));
        dao.insertToUserTable(user("p1", "bob"));
        dao.insertToUserTable(user("p2", "bob"));
        // Three inserts, two of them identical, leave one row in p1 and one in p2.
        assertEquals(1, dao.queryFromUserTable("p1").size());
        assertEquals(1, dao.queryFromUserTable("p2").size());
    }

    @Test
    public void chooseInsertToNameTableReplacesOnlyThatUsersAttribute() {
        dao.chooseInsertToNameTable(attribute("bob", "female"));
        dao.chooseInsertToNameTable(attribute("ann", "female"));
        dao.chooseInsertToNameTable(attribute("bob", "male"));
        // Bob's later male row replaced his female one, while Ann's row, written between them,
        // stayed.
        List<NameEntity> bob = dao.queryFromNameTable("bob", "p1");
        assertEquals(1, bob.size());
        assertEquals("male", bob.get(0).getContent());
        assertEquals("female", dao.queryFromNameTable("ann", "p1").get(0).getContent());
    }

    private static UserEntity user(String project, String name) {
        UserEntity user = new UserEntity();
        user.setExperiment_name(project);
        user.setName(name);
        return user;
    }

    /**
     * Project and attribute are fixed, so only the user name and the content vary between calls.
     */
    private static NameEntity attribute(String name, String content) {
        NameEntity entity = new NameEntity();
        entity.setName(name);
        entity.setExperiment_name("p1");
        entity.setAttribute_name("gender");
        entity.setContent(content);
        return entity;
    }
}
