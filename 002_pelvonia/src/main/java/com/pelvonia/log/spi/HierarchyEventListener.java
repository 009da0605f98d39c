package com.pelvonia.log.spi;

import com.pelvonia.log.Appender;
import com.pelvonia.log.Category;

/**
    Allows users to track additions and removals of {@link Category} and {@link Appender} 
    from a {@link LoggerRepository}.

 */
public interface HierarchyEventListener {
  /**
     This method is invoked when an appender is added to a category.
     @param category The category to which an appender is added.

     @param appender The appender added to the category. */
  void addAppenderEvent(Category category, Appender appender);

  /**
     This method is invoked when an appender is removed from a category.

     @param category The cagegory from which an appender is removed.

     @param appender The appender removed from the category. */
  void removeAppenderEvent(Category category, Appender appender);
}
