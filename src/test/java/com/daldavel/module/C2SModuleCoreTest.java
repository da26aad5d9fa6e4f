package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleCoreTest {

	@Test
	public void parsesNestedObjectsArraysAndBooleansFromTextAndJson() throws Exception {
		String text = "{\"a\":{\"b\":true,\"n\":3},\"list\":[\"x\",{\"y\":false}],\"s\":\"t\",\"z\":null}";
		for (C2SModuleArgument arg : new C2SModuleArgument[] { C2SModule.gson.fromJson(text, C2SModuleArgument.class), new C2SModuleArgument(new JSONObject(text)) }) {
			C2SModuleArgument a = (C2SModuleArgument) arg.getObject("a");
			assertTrue(a.getBoolean("b"));
			assertEquals(3, a.getInteger("n"));
			Object[] list = (Object[]) arg.getObject("list");
			assertEquals("x", list[0]);
			assertFalse(((C2SModuleArgument) list[1]).getBoolean("y"));
			assertEquals("t", arg.getString("s"));
			assertNull(arg.getString("z"));
			assertFalse(arg.getBoolean("missing"));
			assertEquals(0, arg.getInteger("missing"));
		}
		JSONObject back = C2SModule.gson.fromJson(text, C2SModuleArgument.class).toJSONObject();
		assertEquals(false, back.getJSONArray("list").getJSONObject(1).getBoolean("y"));
	}

	@Test
	public void badJsonAndNonObjectsAreRefused() {
		for (String bad : new String[] { "{bad json", "[1,2]", "\"text\"" }) {
			try {
				C2SModule.gson.fromJson(bad, C2SModuleArgument.class);
				fail(bad);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void parkedHandlersRunOnceLastFirstAndAnEmptyPopDoesNothing() {
		final List<String> ran = new ArrayList<String>();
		C2SModule.C2SModuleCompletionHandlerList list = new C2SModule.C2SModuleCompletionHandlerList();
		for (final String name : new String[] { "first", "second" }) {
			list.Push(C2SModuleApi.SocialShow, new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					ran.add(name + ":" + error.getCode());
				}
			});
		}
		list.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError());
		list.Pop(C2SModuleApi.SocialShow, null, new C2SModuleError("x", C2SModuleError.Code.CancelOperation));
		list.Pop(C2SModuleApi.SocialShow, null, new C2SModuleError());
		list.Pop(C2SModuleApi.SocialShow, null, new C2SModuleError());
		assertEquals("[second:CancelOperation, first:Success]", ran.toString());
	}

	@Test
	public void onlySuccessIsZero() {
		assertEquals(0, new C2SModuleError().getCodeToInteger());
		assertTrue(new C2SModuleError("m", C2SModuleError.Code.Fail).getCodeToInteger() != 0);
	}
}
