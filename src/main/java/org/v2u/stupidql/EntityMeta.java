/*
 * Caches an entity's getter methods and per-name info records, plus its table-level info.
 */
package org.v2u.stupidql;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class EntityMeta {
    // 存储 getter 方法
    final Map<String, Method> getters = new HashMap<>();
    
    // 存储详细信息
    final Map<String, StupidQL.Info> infos = new HashMap<>();

    // 存储本类的表信息
    StupidQL.Info tableInfo;

}
